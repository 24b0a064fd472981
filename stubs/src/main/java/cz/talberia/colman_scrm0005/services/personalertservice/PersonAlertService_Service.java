package cz.talberia.colman_scrm0005.services.personalertservice;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the PersonAlertService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.PersonAlertService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PersonAlertService", targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice")
public class PersonAlertService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0005/services/personalertservice", "PersonAlertService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0005/services/personalertservice", "PersonAlertServicePort");

    public PersonAlertService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(PersonAlertService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for PersonAlertService", e);
        }
    }

    @WebEndpoint(name = "PersonAlertServicePort")
    public PersonAlertService getPersonAlertService() {
        return super.getPort(PORT, PersonAlertService.class);
    }
}
