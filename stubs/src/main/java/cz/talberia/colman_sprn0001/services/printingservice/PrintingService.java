package cz.talberia.colman_sprn0001.services.printingservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Outbound contract: the ESB service the module calls (stand-in: cz.talberia.esbstub.printing).
 */
@WebService(name = "PrintingService", targetNamespace = "http://talberia.cz/colman_sprn0001/services/printingservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface PrintingService {

    @WebMethod(operationName = "generateDocument", action = "generateDocument")
    @WebResult(name = "GenerateDocumentResponse", targetNamespace = "http://talberia.cz/colman_sprn0001/services/printingservice", partName = "response")
    GenerateDocumentResponse generateDocument(
            @WebParam(name = "GenerateDocumentRequest", targetNamespace = "http://talberia.cz/colman_sprn0001/services/printingservice", partName = "generateDocumentRequest") GenerateDocumentRequest generateDocumentRequest) throws Fault;
}
