package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "KNProxyService", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface KNProxyService {

    @WebMethod(operationName = "getLV", action = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01/getLV")
    @WebResult(name = "GetLVResponse", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters")
    GetLVResponse getLV(@WebParam(name = "GetLVRequest", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters") GetLVRequest parameters) throws Fault;

    @WebMethod(operationName = "getNotificationMessages", action = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01/getNotificationMessages")
    @WebResult(name = "GetNotificationMessagesResponse", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters")
    GetNotificationMessagesResponse getNotificationMessages(@WebParam(name = "GetNotificationMessagesRequest", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters") GetNotificationMessagesRequest parameters) throws Fault;

    @WebMethod(operationName = "getRealEstatesByCadastreProcedure", action = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01/getRealEstatesByCadastreProcedure")
    @WebResult(name = "GetRealEstatesByCadastreProcedureResponse", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters")
    GetRealEstatesByCadastreProcedureResponse getRealEstatesByCadastreProcedure(@WebParam(name = "GetRealEstatesByCadastreProcedureRequest", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters") GetRealEstatesByCadastreProcedureRequest parameters) throws Fault;

    @WebMethod(operationName = "registerProposalAsync", action = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01/registerProposalAsync")
    @WebResult(name = "RegisterProposalAsyncResponse", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters")
    RegisterProposalAsyncResponse registerProposalAsync(@WebParam(name = "RegisterProposalAsyncRequest", targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01", partName = "parameters") RegisterProposalAsyncRequest parameters) throws Fault;
}
