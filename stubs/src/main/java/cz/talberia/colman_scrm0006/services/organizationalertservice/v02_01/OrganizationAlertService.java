package cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "OrganizationAlertService", targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface OrganizationAlertService {

    @WebMethod(operationName = "getClientAlerts", action = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01/getClientAlerts")
    @WebResult(name = "GetClientAlertsResponse", targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01", partName = "parameters")
    GetClientAlertsResponse getClientAlerts(@WebParam(name = "GetClientAlertsRequest", targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01", partName = "parameters") GetClientAlertsRequest parameters) throws OrganizationAlertServiceFault;
}
