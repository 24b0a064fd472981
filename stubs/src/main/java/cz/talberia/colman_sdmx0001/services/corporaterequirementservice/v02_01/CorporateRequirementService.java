package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "CorporateRequirementService", targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface CorporateRequirementService {

    @WebMethod(operationName = "saveRequirement", action = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01/saveRequirement")
    @WebResult(name = "SaveRequirementResponse", targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01", partName = "parameters")
    SaveRequirementResponse saveRequirement(@WebParam(name = "SaveRequirementRequest", targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01", partName = "parameters") SaveRequirementRequest parameters) throws Fault;
}
