package cz.talberia.colman_scrm0007.services.personservicingservice;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the PersonServicingService contract, built without a WSDL file: the port goes to the address
 * in integration.PersonServicingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PersonServicingService", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice")
public class PersonServicingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0007/services/personservicingservice", "PersonServicingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0007/services/personservicingservice", "PersonServicingServicePort");

    public PersonServicingService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(PersonServicingService.class));
    }

    @WebEndpoint(name = "PersonServicingServicePort")
    public PersonServicingService getPersonServicingService() {
        return super.getPort(PORT, PersonServicingService.class);
    }
}
