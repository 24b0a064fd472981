package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "DynamicCaseService", targetNamespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface DynamicCaseService {

    @WebMethod(operationName = "createCase", action = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02/createCase")
    @WebResult(name = "CreateCaseResponse", targetNamespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", partName = "parameters")
    CreateCaseResponse createCase(@WebParam(name = "CreateCaseRequest", targetNamespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02", partName = "parameters") CreateCaseRequest parameters) throws Fault;
}
