package cz.talberia.colman_scrm0005.services.personalertservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "PersonAlertService", targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface PersonAlertService {

    @WebMethod(operationName = "getClientAlerts", action = "http://talberia.cz/colman_scrm0005/services/personalertservice/getClientAlerts")
    @WebResult(name = "GetClientAlertsResponse", targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice", partName = "parameters")
    GetClientAlertsResponse getClientAlerts(@WebParam(name = "GetClientAlertsRequest", targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice", partName = "parameters") GetClientAlertsRequest parameters) throws PersonAlertServiceFault;
}
