package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the IAMService contract, built without a WSDL file: the port goes to the address
 * in integration.IAMService.destinationURL of the application properties.
 */
@WebServiceClient(name = "IAMService", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05")
public class IAMService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_siam0001/services/iamservice/v02_05", "IAMService");
    public static final QName PORT = new QName("http://talberia.cz/colman_siam0001/services/iamservice/v02_05", "IAMServicePort");

    public IAMService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(IAMService.class));
    }

    @WebEndpoint(name = "IAMServicePort")
    public IAMService getIAMService() {
        return super.getPort(PORT, IAMService.class);
    }
}
