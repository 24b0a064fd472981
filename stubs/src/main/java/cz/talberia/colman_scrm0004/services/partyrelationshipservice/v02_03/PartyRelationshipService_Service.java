package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the PartyRelationshipService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.PartyRelationshipService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PartyRelationshipService", targetNamespace = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03")
public class PartyRelationshipService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03", "PartyRelationshipService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03", "PartyRelationshipServicePort");

    public PartyRelationshipService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(PartyRelationshipService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for PartyRelationshipService", e);
        }
    }

    @WebEndpoint(name = "PartyRelationshipServicePort")
    public PartyRelationshipService getPartyRelationshipService() {
        return super.getPort(PORT, PartyRelationshipService.class);
    }
}
