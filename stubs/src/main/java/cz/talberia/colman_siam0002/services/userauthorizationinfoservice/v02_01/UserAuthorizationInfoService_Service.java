package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the UserAuthorizationInfoService contract, built without a WSDL file: the port goes to the address
 * in integration.UserAuthorizationInfoService.destinationURL of the application properties.
 */
@WebServiceClient(name = "UserAuthorizationInfoService", targetNamespace = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01")
public class UserAuthorizationInfoService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01", "UserAuthorizationInfoService");
    public static final QName PORT = new QName("http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01", "UserAuthorizationInfoServicePort");

    public UserAuthorizationInfoService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(UserAuthorizationInfoService.class));
    }

    @WebEndpoint(name = "UserAuthorizationInfoServicePort")
    public UserAuthorizationInfoService getUserAuthorizationInfoService() {
        return super.getPort(PORT, UserAuthorizationInfoService.class);
    }
}
