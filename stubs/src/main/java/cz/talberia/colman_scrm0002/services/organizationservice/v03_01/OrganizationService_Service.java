package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the OrganizationService contract, built without a WSDL file: the port goes to the address
 * in integration.OrganizationService.destinationURL of the application properties.
 */
@WebServiceClient(name = "OrganizationService", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01")
public class OrganizationService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", "OrganizationService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", "OrganizationServicePort");

    public OrganizationService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(OrganizationService.class));
    }

    @WebEndpoint(name = "OrganizationServicePort")
    public OrganizationService getOrganizationService() {
        return super.getPort(PORT, OrganizationService.class);
    }
}
