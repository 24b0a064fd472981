package cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the OrganizationAlertService contract, built without a WSDL file: the port goes to the address
 * in integration.OrganizationAlertService.destinationURL of the application properties.
 */
@WebServiceClient(name = "OrganizationAlertService", targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01")
public class OrganizationAlertService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01", "OrganizationAlertService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01", "OrganizationAlertServicePort");

    public OrganizationAlertService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(OrganizationAlertService.class));
    }

    @WebEndpoint(name = "OrganizationAlertServicePort")
    public OrganizationAlertService getOrganizationAlertService() {
        return super.getPort(PORT, OrganizationAlertService.class);
    }
}
