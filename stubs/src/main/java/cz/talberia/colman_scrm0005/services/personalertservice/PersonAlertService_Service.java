package cz.talberia.colman_scrm0005.services.personalertservice;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the PersonAlertService contract, built without a WSDL file: the port goes to the address
 * in integration.PersonAlertService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PersonAlertService", targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice")
public class PersonAlertService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0005/services/personalertservice", "PersonAlertService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0005/services/personalertservice", "PersonAlertServicePort");

    public PersonAlertService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(PersonAlertService.class));
    }

    @WebEndpoint(name = "PersonAlertServicePort")
    public PersonAlertService getPersonAlertService() {
        return super.getPort(PORT, PersonAlertService.class);
    }
}
