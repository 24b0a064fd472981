package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "EssoGroupService", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface EssoGroupService {

    @WebMethod(operationName = "getClientMemberships", action = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03/getClientMemberships")
    @WebResult(name = "GetClientMembershipsResponse", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", partName = "parameters")
    GetClientMembershipsResponse getClientMemberships(@WebParam(name = "GetClientMembershipsRequest", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", partName = "parameters") GetClientMembershipsRequest parameters);

    @WebMethod(operationName = "getEssoGroupMembers", action = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03/getEssoGroupMembers")
    @WebResult(name = "GetEssoGroupMembersResponse", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", partName = "parameters")
    GetEssoGroupMembersResponse getEssoGroupMembers(@WebParam(name = "GetEssoGroupMembersRequest", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", partName = "parameters") GetEssoGroupMembersRequest parameters);
}
