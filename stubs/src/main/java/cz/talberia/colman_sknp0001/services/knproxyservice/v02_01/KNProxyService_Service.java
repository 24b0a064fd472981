package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the KNProxyService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.KNProxyService.destinationURL of the application properties.
 */
@WebServiceClient(name = "KNProxyService", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01")
public class KNProxyService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", "KNProxyService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", "KNProxyServicePort");

    public KNProxyService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(KNProxyService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for KNProxyService", e);
        }
    }

    @WebEndpoint(name = "KNProxyServicePort")
    public KNProxyService getKNProxyService() {
        return super.getPort(PORT, KNProxyService.class);
    }
}
