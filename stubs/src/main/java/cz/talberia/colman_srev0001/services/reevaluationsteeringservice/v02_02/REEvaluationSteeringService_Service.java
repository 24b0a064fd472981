package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the REEvaluationSteeringService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.REEvaluationSteeringService.destinationURL of the application properties.
 */
@WebServiceClient(name = "REEvaluationSteeringService", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02")
public class REEvaluationSteeringService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", "REEvaluationSteeringService");
    public static final QName PORT = new QName("http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", "REEvaluationSteeringServicePort");

    public REEvaluationSteeringService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(REEvaluationSteeringService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for REEvaluationSteeringService", e);
        }
    }

    @WebEndpoint(name = "REEvaluationSteeringServicePort")
    public REEvaluationSteeringService getREEvaluationSteeringService() {
        return super.getPort(PORT, REEvaluationSteeringService.class);
    }
}
