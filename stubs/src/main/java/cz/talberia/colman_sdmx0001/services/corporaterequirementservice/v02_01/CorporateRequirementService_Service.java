package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the CorporateRequirementService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.CorporateRequirementService.destinationURL of the application properties.
 */
@WebServiceClient(name = "CorporateRequirementService", targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01")
public class CorporateRequirementService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01", "CorporateRequirementService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01", "CorporateRequirementServicePort");

    public CorporateRequirementService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(CorporateRequirementService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for CorporateRequirementService", e);
        }
    }

    @WebEndpoint(name = "CorporateRequirementServicePort")
    public CorporateRequirementService getCorporateRequirementService() {
        return super.getPort(PORT, CorporateRequirementService.class);
    }
}
