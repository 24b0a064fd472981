package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the UserAuthorizationInfoService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.UserAuthorizationInfoService.destinationURL of the application properties.
 */
@WebServiceClient(name = "UserAuthorizationInfoService", targetNamespace = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01")
public class UserAuthorizationInfoService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01", "UserAuthorizationInfoService");
    public static final QName PORT = new QName("http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01", "UserAuthorizationInfoServicePort");

    public UserAuthorizationInfoService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(UserAuthorizationInfoService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for UserAuthorizationInfoService", e);
        }
    }

    @WebEndpoint(name = "UserAuthorizationInfoServicePort")
    public UserAuthorizationInfoService getUserAuthorizationInfoService() {
        return super.getPort(PORT, UserAuthorizationInfoService.class);
    }
}
