package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the OrganizationService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.OrganizationService.destinationURL of the application properties.
 */
@WebServiceClient(name = "OrganizationService", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01")
public class OrganizationService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", "OrganizationService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", "OrganizationServicePort");

    public OrganizationService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(OrganizationService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for OrganizationService", e);
        }
    }

    @WebEndpoint(name = "OrganizationServicePort")
    public OrganizationService getOrganizationService() {
        return super.getPort(PORT, OrganizationService.class);
    }
}
