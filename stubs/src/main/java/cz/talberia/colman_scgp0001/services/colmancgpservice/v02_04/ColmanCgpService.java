package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "ColmanCgpService", targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface ColmanCgpService {

    @WebMethod(operationName = "getProductInstancePosition", action = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04/getProductInstancePosition")
    @WebResult(name = "GetProductInstancePositionResponse", targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", partName = "parameters")
    GetProductInstancePositionResponse getProductInstancePosition(@WebParam(name = "GetProductInstancePositionRequest", targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", partName = "parameters") GetProductInstancePositionRequest parameters) throws ColmanCgpServiceFault;
}
