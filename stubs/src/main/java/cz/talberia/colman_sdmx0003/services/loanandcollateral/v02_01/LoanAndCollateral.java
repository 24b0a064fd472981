package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "LoanAndCollateral", targetNamespace = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface LoanAndCollateral {

    @WebMethod(operationName = "startProcess", action = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01/startProcess")
    @WebResult(name = "StartProcessResponse", targetNamespace = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01", partName = "parameters")
    StartProcessResponse startProcess(@WebParam(name = "StartProcessRequest", targetNamespace = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01", partName = "parameters") StartProcessRequest parameters) throws Fault;
}
