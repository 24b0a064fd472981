package cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the OrganizationAlertService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.OrganizationAlertService.destinationURL of the application properties.
 */
@WebServiceClient(name = "OrganizationAlertService", targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01")
public class OrganizationAlertService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01", "OrganizationAlertService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01", "OrganizationAlertServicePort");

    public OrganizationAlertService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(OrganizationAlertService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for OrganizationAlertService", e);
        }
    }

    @WebEndpoint(name = "OrganizationAlertServicePort")
    public OrganizationAlertService getOrganizationAlertService() {
        return super.getPort(PORT, OrganizationAlertService.class);
    }
}
