package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the REEvaluationSteeringService contract, built without a WSDL file: the port goes to the address
 * in integration.REEvaluationSteeringService.destinationURL of the application properties.
 */
@WebServiceClient(name = "REEvaluationSteeringService", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02")
public class REEvaluationSteeringService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", "REEvaluationSteeringService");
    public static final QName PORT = new QName("http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", "REEvaluationSteeringServicePort");

    public REEvaluationSteeringService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(REEvaluationSteeringService.class));
    }

    @WebEndpoint(name = "REEvaluationSteeringServicePort")
    public REEvaluationSteeringService getREEvaluationSteeringService() {
        return super.getPort(PORT, REEvaluationSteeringService.class);
    }
}
