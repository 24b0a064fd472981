package cz.talberia.colman_scrm0007.services.personservicingservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "PersonServicingService", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface PersonServicingService {

    @WebMethod(operationName = "getClientBusinessTeam", action = "http://talberia.cz/colman_scrm0007/services/personservicingservice/getClientBusinessTeam")
    @WebResult(name = "GetClientBusinessTeamResponse", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice", partName = "parameters")
    GetClientBusinessTeamResponse getClientBusinessTeam(@WebParam(name = "GetClientBusinessTeamRequest", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice", partName = "parameters") GetClientBusinessTeamRequest parameters) throws Fault;

    @WebMethod(operationName = "getClientServicing", action = "http://talberia.cz/colman_scrm0007/services/personservicingservice/getClientServicing")
    @WebResult(name = "GetClientServicingResponse", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice", partName = "parameters")
    GetClientServicingResponse getClientServicing(@WebParam(name = "GetClientServicingRequest", targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice", partName = "parameters") GetClientServicingRequest parameters) throws Fault;
}
