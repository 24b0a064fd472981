package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "AccountReservationService", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface AccountReservationService {

    @WebMethod(operationName = "createAccountReservation", action = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01/createAccountReservation")
    @WebResult(name = "CreateAccountReservationResponse", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", partName = "parameters")
    CreateAccountReservationResponse createAccountReservation(@WebParam(name = "CreateAccountReservationRequest", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", partName = "parameters") CreateAccountReservationRequest parameters) throws Fault;

    @WebMethod(operationName = "updateAccountReservation", action = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01/updateAccountReservation")
    @WebResult(name = "UpdateAccountReservationResponse", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", partName = "parameters")
    UpdateAccountReservationResponse updateAccountReservation(@WebParam(name = "UpdateAccountReservationRequest", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", partName = "parameters") UpdateAccountReservationRequest parameters) throws Fault;
}
