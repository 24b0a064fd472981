package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Inbound contract: the port the module publishes itself (implemented by a @WebService bean of the module).
 */
@WebService(name = "CollateralManagingService", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CollateralManagingService {

    @WebMethod(operationName = "registerCollaterals", action = "registerCollaterals")
    @WebResult(name = "RegisterCollateralsResponse", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01", partName = "response")
    RegisterCollateralsResponse registerCollaterals(
            @WebParam(name = "RegisterCollateralsRequest", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01", partName = "registerCollateralsRequest") RegisterCollateralsRequest registerCollateralsRequest) throws CollateralManagingServiceFault;

    @WebMethod(operationName = "setModelState", action = "setModelState")
    @WebResult(name = "SetModelStateResponse", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01", partName = "response")
    SetModelStateResponse setModelState(
            @WebParam(name = "SetModelStateRequest", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01", partName = "setModelStateRequest") SetModelStateRequest setModelStateRequest) throws CollateralManagingServiceFault;

    @WebMethod(operationName = "replaceProduct", action = "replaceProduct")
    @WebResult(name = "ReplaceProductResponse", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01", partName = "response")
    ReplaceProductResponse replaceProduct(
            @WebParam(name = "ReplaceProductRequest", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01", partName = "replaceProductRequest") ReplaceProductRequest replaceProductRequest) throws CollateralManagingServiceFault;
}
