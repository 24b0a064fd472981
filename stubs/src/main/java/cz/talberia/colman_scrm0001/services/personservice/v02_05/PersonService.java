package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "PersonService", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface PersonService {

    @WebMethod(operationName = "getClient", action = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05/getClient")
    @WebResult(name = "GetClientResponse", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters")
    GetClientResponse getClient(@WebParam(name = "GetClientRequest", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters") GetClientRequest parameters) throws Fault;

    @WebMethod(operationName = "getClientAlerts", action = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05/getClientAlerts")
    @WebResult(name = "GetClientAlertsResponse", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters")
    GetClientAlertsResponse getClientAlerts(@WebParam(name = "GetClientAlertsRequest", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters") GetClientAlertsRequest parameters) throws Fault;

    @WebMethod(operationName = "getClientProfile", action = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05/getClientProfile")
    @WebResult(name = "GetClientProfileResponse", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters")
    GetClientProfileResponse getClientProfile(@WebParam(name = "GetClientProfileRequest", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters") GetClientProfileRequest parameters) throws Fault;

    @WebMethod(operationName = "getClientServicing", action = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05/getClientServicing")
    @WebResult(name = "GetClientServicingResponse", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters")
    GetClientServicingResponse getClientServicing(@WebParam(name = "GetClientServicingRequest", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters") GetClientServicingRequest parameters) throws Fault;

    @WebMethod(operationName = "searchClients", action = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05/searchClients")
    @WebResult(name = "SearchClientsResponse", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters")
    SearchClientsResponse searchClients(@WebParam(name = "SearchClientsRequest", targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05", partName = "parameters") SearchClientsRequest parameters) throws Fault;
}
