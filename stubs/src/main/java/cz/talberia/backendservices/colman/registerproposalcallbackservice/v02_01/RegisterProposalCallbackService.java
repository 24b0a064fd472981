package cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Inbound contract: the port the module publishes itself (implemented by a @WebService bean of the module).
 */
@WebService(name = "RegisterProposalCallbackService", targetNamespace = "http://talberia.cz/backendservices/colman/registerproposalcallbackservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface RegisterProposalCallbackService {

    @WebMethod(operationName = "registerProposalCallback", action = "registerProposalCallback")
    void registerProposalCallback(
            @WebParam(name = "RegisterProposalCallbackRequest", targetNamespace = "http://talberia.cz/backendservices/colman/registerproposalcallbackservice/v02_01", partName = "registerProposalCallbackRequest") RegisterProposalCallbackRequest registerProposalCallbackRequest);
}
