package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the DynamicCaseService contract, built without a WSDL file: the port goes to the address
 * in integration.DynamicCaseService.destinationURL of the application properties.
 */
@WebServiceClient(name = "DynamicCaseService", targetNamespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02")
public class DynamicCaseService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", "DynamicCaseService");
    public static final QName PORT = new QName("http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", "DynamicCaseServicePort");

    public DynamicCaseService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(DynamicCaseService.class));
    }

    @WebEndpoint(name = "DynamicCaseServicePort")
    public DynamicCaseService getDynamicCaseService() {
        return super.getPort(PORT, DynamicCaseService.class);
    }
}
