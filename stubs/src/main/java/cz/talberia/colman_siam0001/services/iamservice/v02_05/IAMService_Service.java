package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the IAMService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.IAMService.destinationURL of the application properties.
 */
@WebServiceClient(name = "IAMService", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05")
public class IAMService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_siam0001/services/iamservice/v02_05", "IAMService");
    public static final QName PORT = new QName("http://talberia.cz/colman_siam0001/services/iamservice/v02_05", "IAMServicePort");

    public IAMService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(IAMService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for IAMService", e);
        }
    }

    @WebEndpoint(name = "IAMServicePort")
    public IAMService getIAMService() {
        return super.getPort(PORT, IAMService.class);
    }
}
