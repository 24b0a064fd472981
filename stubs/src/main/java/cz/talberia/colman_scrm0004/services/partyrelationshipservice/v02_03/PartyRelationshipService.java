package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "PartyRelationshipService", targetNamespace = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface PartyRelationshipService {

    @WebMethod(operationName = "getRelationships", action = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03/getRelationships")
    @WebResult(name = "GetRelationshipsResponse", targetNamespace = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03", partName = "parameters")
    GetRelationshipsResponse getRelationships(@WebParam(name = "GetRelationshipsRequest", targetNamespace = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03", partName = "parameters") GetRelationshipsRequest parameters) throws Fault;
}
