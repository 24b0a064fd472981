package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "REEvaluationSteeringService", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface REEvaluationSteeringService {

    @WebMethod(operationName = "getEvaluationResult", action = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02/getEvaluationResult")
    @WebResult(name = "GetEvaluationResultResponse", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", partName = "parameters")
    GetEvaluationResultResponse getEvaluationResult(@WebParam(name = "GetEvaluationResultRequest", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", partName = "parameters") GetEvaluationResultRequest parameters);

    @WebMethod(operationName = "pushEvaluationLinkInfo", action = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02/pushEvaluationLinkInfo")
    @WebResult(name = "PushEvaluationLinkInfoResponse", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", partName = "parameters")
    PushEvaluationLinkInfoResponse pushEvaluationLinkInfo(@WebParam(name = "PushEvaluationLinkInfoRequest", targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02", partName = "parameters") PushEvaluationLinkInfoRequest parameters);
}
