package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the PersonService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.PersonService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PersonService", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05")
public class PersonService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0001/services/personservice/v02_05", "PersonService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0001/services/personservice/v02_05", "PersonServicePort");

    public PersonService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(PersonService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for PersonService", e);
        }
    }

    @WebEndpoint(name = "PersonServicePort")
    public PersonService getPersonService() {
        return super.getPort(PORT, PersonService.class);
    }
}
