package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "OrganizationServicingService", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface OrganizationServicingService {

    @WebMethod(operationName = "getClientBusinessTeam", action = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice/getClientBusinessTeam")
    @WebResult(name = "GetClientBusinessTeamResponse", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice", partName = "parameters")
    GetClientBusinessTeamResponse getClientBusinessTeam(@WebParam(name = "GetClientBusinessTeamRequest", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice", partName = "parameters") GetClientBusinessTeamRequest parameters) throws Fault;

    @WebMethod(operationName = "getClientServicing", action = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice/getClientServicing")
    @WebResult(name = "GetClientServicingResponse", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice", partName = "parameters")
    GetClientServicingResponse getClientServicing(@WebParam(name = "GetClientServicingRequest", targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice", partName = "parameters") GetClientServicingRequest parameters) throws Fault;
}
