package cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Inbound contract: the port the module publishes itself (implemented by a @WebService bean of the module).
 */
@WebService(name = "PartnerMergeSplitService", targetNamespace = "http://talberia.cz/colman_clm0001/services/partnermergesplitservice/v01_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface PartnerMergeSplitService {

    @WebMethod(operationName = "partnerMergeSplit", action = "partnerMergeSplit")
    @WebResult(name = "PartnerMergeSplitResponse", targetNamespace = "http://talberia.cz/colman_clm0001/services/partnermergesplitservice/v01_01", partName = "response")
    PartnerMergeSplitResponse partnerMergeSplit(
            @WebParam(name = "PartnerMergeSplitRequest", targetNamespace = "http://talberia.cz/colman_clm0001/services/partnermergesplitservice/v01_01", partName = "partnerMergeSplitRequest") PartnerMergeSplitRequest partnerMergeSplitRequest) throws PartnerMergeSplitServiceFault;
}
