package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the KNProxyService contract, built without a WSDL file: the port goes to the address
 * in integration.KNProxyService.destinationURL of the application properties.
 */
@WebServiceClient(name = "KNProxyService", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01")
public class KNProxyService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", "KNProxyService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", "KNProxyServicePort");

    public KNProxyService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(KNProxyService.class));
    }

    @WebEndpoint(name = "KNProxyServicePort")
    public KNProxyService getKNProxyService() {
        return super.getPort(PORT, KNProxyService.class);
    }
}
