package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Inbound contract: the port the module publishes itself (implemented by a @WebService bean of the module).
 */
@WebService(name = "CollateralDocumentationService", targetNamespace = "http://talberia.cz/backendservices/colman/collateraldocumentationservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CollateralDocumentationService {

    @WebMethod(operationName = "registerDocuments", action = "registerDocuments")
    @WebResult(name = "RegisterDocumentsResponse", targetNamespace = "http://talberia.cz/backendservices/colman/collateraldocumentationservice/v02_01", partName = "response")
    RegisterDocumentsResponse registerDocuments(
            @WebParam(name = "RegisterDocumentsRequest", targetNamespace = "http://talberia.cz/backendservices/colman/collateraldocumentationservice/v02_01", partName = "registerDocumentsRequest") RegisterDocumentsRequest registerDocumentsRequest) throws CollateralDocumentationServiceFault, SystemException, NotSupportedException, HeuristicRollbackException, HeuristicMixedException, RollbackException;
}
