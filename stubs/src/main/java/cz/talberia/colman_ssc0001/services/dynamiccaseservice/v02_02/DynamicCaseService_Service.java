package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the DynamicCaseService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.DynamicCaseService.destinationURL of the application properties.
 */
@WebServiceClient(name = "DynamicCaseService", targetNamespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02")
public class DynamicCaseService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", "DynamicCaseService");
    public static final QName PORT = new QName("http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", "DynamicCaseServicePort");

    public DynamicCaseService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(DynamicCaseService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for DynamicCaseService", e);
        }
    }

    @WebEndpoint(name = "DynamicCaseServicePort")
    public DynamicCaseService getDynamicCaseService() {
        return super.getPort(PORT, DynamicCaseService.class);
    }
}
