package cz.talberia.colman_scrm0007.services.personservicingservice;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the PersonServicingService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.PersonServicingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PersonServicingService", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice")
public class PersonServicingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0007/services/personservicingservice", "PersonServicingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0007/services/personservicingservice", "PersonServicingServicePort");

    public PersonServicingService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(PersonServicingService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for PersonServicingService", e);
        }
    }

    @WebEndpoint(name = "PersonServicingServicePort")
    public PersonServicingService getPersonServicingService() {
        return super.getPort(PORT, PersonServicingService.class);
    }
}
