package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "OrganizationService", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface OrganizationService {

    @WebMethod(operationName = "getClient", action = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01/getClient")
    @WebResult(name = "GetClientResponse", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", partName = "parameters")
    GetClientResponse getClient(@WebParam(name = "GetClientRequest", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", partName = "parameters") GetClientRequest parameters) throws Fault;

    @WebMethod(operationName = "searchClients", action = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01/searchClients")
    @WebResult(name = "SearchClientsResponse", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", partName = "parameters")
    SearchClientsResponse searchClients(@WebParam(name = "SearchClientsRequest", targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01", partName = "parameters") SearchClientsRequest parameters) throws Fault;
}
