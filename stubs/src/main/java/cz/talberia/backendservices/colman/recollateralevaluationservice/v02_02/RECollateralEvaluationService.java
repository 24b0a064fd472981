/*
 * JAX-WS port interface with two bare-style operations. pushEvaluationState also takes a SOAP
 * header part, and both operations declare the same checked fault.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import cz.talberia.colman_default.bom.v02.service.BackendServiceHeader;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Inbound contract: the port the module publishes itself (implemented by a @WebService bean of the module).
 */
@WebService(name = "RECollateralEvaluationService", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface RECollateralEvaluationService {

    @WebMethod(operationName = "getREAssetData", action = "getREAssetData")
    @WebResult(name = "GetREAssetDataResponse", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02", partName = "response")
    GetREAssetDataResponse getREAssetData(
            @WebParam(name = "GetREAssetDataRequest", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02", partName = "getREAssetDataRequest") GetREAssetDataRequest getREAssetDataRequest) throws RECollateralEvaluationServiceFault;

    @WebMethod(operationName = "pushEvaluationState", action = "pushEvaluationState")
    @WebResult(name = "PushEvaluationStateResponse", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02", partName = "response")
    PushEvaluationStateResponse pushEvaluationState(
            @WebParam(name = "PushEvaluationStateRequest", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02", partName = "pushEvaluationStateRequest") PushEvaluationStateRequest pushEvaluationStateRequest,
            @WebParam(name = "backendServiceHeader", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02", partName = "backendServiceHeader", header = true) BackendServiceHeader backendServiceHeader) throws RECollateralEvaluationServiceFault;
}
