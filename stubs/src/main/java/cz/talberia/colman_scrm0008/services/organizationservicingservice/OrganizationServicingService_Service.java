package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the OrganizationServicingService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.OrganizationServicingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "OrganizationServicingService", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice")
public class OrganizationServicingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0008/services/organizationservicingservice", "OrganizationServicingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0008/services/organizationservicingservice", "OrganizationServicingServicePort");

    public OrganizationServicingService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(OrganizationServicingService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for OrganizationServicingService", e);
        }
    }

    @WebEndpoint(name = "OrganizationServicingServicePort")
    public OrganizationServicingService getOrganizationServicingService() {
        return super.getPort(PORT, OrganizationServicingService.class);
    }
}
