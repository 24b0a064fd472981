package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Inbound contract: the port the module publishes itself (implemented by a @WebService bean of the module).
 */
@WebService(name = "CollateralModellingService", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmodellingservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface CollateralModellingService {

    @WebMethod(operationName = "allocateCollaterals", action = "allocateCollaterals")
    @WebResult(name = "AllocateCollateralsResponse", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmodellingservice/v02_01", partName = "response")
    AllocateCollateralsResponse allocateCollaterals(
            @WebParam(name = "AllocateCollateralsRequest", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmodellingservice/v02_01", partName = "allocateCollateralsRequest") AllocateCollateralsRequest allocateCollateralsRequest) throws CollateralModellingServiceFault;
}
