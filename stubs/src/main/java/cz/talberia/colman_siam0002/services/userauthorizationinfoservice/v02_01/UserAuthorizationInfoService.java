package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "UserAuthorizationInfoService", targetNamespace = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface UserAuthorizationInfoService {

    @WebMethod(operationName = "getUserRoleAssignments", action = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01/getUserRoleAssignments")
    @WebResult(name = "GetUserRoleAssignmentsResponse", targetNamespace = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01", partName = "parameters")
    GetUserRoleAssignmentsResponse getUserRoleAssignments(@WebParam(name = "GetUserRoleAssignmentsRequest", targetNamespace = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01", partName = "parameters") GetUserRoleAssignmentsRequest parameters) throws Fault;
}
