package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the PartyRelationshipService contract, built without a WSDL file: the port goes to the address
 * in integration.PartyRelationshipService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PartyRelationshipService", targetNamespace = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03")
public class PartyRelationshipService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03", "PartyRelationshipService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03", "PartyRelationshipServicePort");

    public PartyRelationshipService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(PartyRelationshipService.class));
    }

    @WebEndpoint(name = "PartyRelationshipServicePort")
    public PartyRelationshipService getPartyRelationshipService() {
        return super.getPort(PORT, PartyRelationshipService.class);
    }
}
