package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "IAMService", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface IAMService {

    @WebMethod(operationName = "getOrgStructureFragment", action = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05/getOrgStructureFragment")
    @WebResult(name = "GetOrgStructureFragmentResponse", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05", partName = "parameters")
    GetOrgStructureFragmentResponse getOrgStructureFragment(@WebParam(name = "GetOrgStructureFragmentRequest", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05", partName = "parameters") GetOrgStructureFragmentRequest parameters) throws Fault;

    @WebMethod(operationName = "getUser", action = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05/getUser")
    @WebResult(name = "GetUserResponse", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05", partName = "parameters")
    GetUserResponse getUser(@WebParam(name = "GetUserRequest", targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05", partName = "parameters") GetUserRequest parameters) throws Fault;
}
