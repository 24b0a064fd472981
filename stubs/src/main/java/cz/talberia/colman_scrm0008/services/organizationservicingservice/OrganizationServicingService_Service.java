package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the OrganizationServicingService contract, built without a WSDL file: the port goes to the address
 * in integration.OrganizationServicingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "OrganizationServicingService", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice")
public class OrganizationServicingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0008/services/organizationservicingservice", "OrganizationServicingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0008/services/organizationservicingservice", "OrganizationServicingServicePort");

    public OrganizationServicingService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(OrganizationServicingService.class));
    }

    @WebEndpoint(name = "OrganizationServicingServicePort")
    public OrganizationServicingService getOrganizationServicingService() {
        return super.getPort(PORT, OrganizationServicingService.class);
    }
}
