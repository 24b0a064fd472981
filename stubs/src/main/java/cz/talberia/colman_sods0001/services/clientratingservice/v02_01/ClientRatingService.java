package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "ClientRatingService", targetNamespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface ClientRatingService {

    @WebMethod(operationName = "getClientRating", action = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01/getClientRating")
    @WebResult(name = "GetClientRatingResponse", targetNamespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", partName = "parameters")
    GetClientRatingResponse getClientRating(@WebParam(name = "GetClientRatingRequest", targetNamespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", partName = "parameters") GetClientRatingRequest parameters) throws Fault;
}
