package cz.talberia.colman_sprn0002.services.docxmanagement;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Outbound contract: the ESB service the module calls (stand-in: cz.talberia.esbstub.printing).
 */
@WebService(name = "DocxManagement", targetNamespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface DocxManagement {

    @WebMethod(operationName = "setFeatures", action = "setFeatures")
    @WebResult(name = "SetFeaturesResponse", targetNamespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement", partName = "response")
    SetFeaturesResponse setFeatures(
            @WebParam(name = "SetFeaturesRequest", targetNamespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement", partName = "setFeaturesRequest") SetFeaturesRequest setFeaturesRequest);
}
