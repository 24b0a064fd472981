package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the CorporateRequirementService contract, built without a WSDL file: the port goes to the address
 * in integration.CorporateRequirementService.destinationURL of the application properties.
 */
@WebServiceClient(name = "CorporateRequirementService", targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01")
public class CorporateRequirementService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01", "CorporateRequirementService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01", "CorporateRequirementServicePort");

    public CorporateRequirementService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(CorporateRequirementService.class));
    }

    @WebEndpoint(name = "CorporateRequirementServicePort")
    public CorporateRequirementService getCorporateRequirementService() {
        return super.getPort(PORT, CorporateRequirementService.class);
    }
}
