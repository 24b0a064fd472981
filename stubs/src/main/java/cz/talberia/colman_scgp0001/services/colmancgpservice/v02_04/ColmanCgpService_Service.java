package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the ColmanCgpService contract, built without a WSDL file: the port goes to the address
 * in integration.ColmanCgpService.destinationURL of the application properties.
 */
@WebServiceClient(name = "ColmanCgpService", targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04")
public class ColmanCgpService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", "ColmanCgpService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", "ColmanCgpServicePort");

    public ColmanCgpService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(ColmanCgpService.class));
    }

    @WebEndpoint(name = "ColmanCgpServicePort")
    public ColmanCgpService getColmanCgpService() {
        return super.getPort(PORT, ColmanCgpService.class);
    }
}
