package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the PersonService contract, built without a WSDL file: the port goes to the address
 * in integration.PersonService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PersonService", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05")
public class PersonService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0001/services/personservice/v02_05", "PersonService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0001/services/personservice/v02_05", "PersonServicePort");

    public PersonService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(PersonService.class));
    }

    @WebEndpoint(name = "PersonServicePort")
    public PersonService getPersonService() {
        return super.getPort(PORT, PersonService.class);
    }
}
