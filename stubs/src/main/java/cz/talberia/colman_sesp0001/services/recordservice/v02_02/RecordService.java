package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "RecordService", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface RecordService {

    @WebMethod(operationName = "getComponent", action = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02/getComponent")
    @WebResult(name = "GetComponentResponse", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters")
    GetComponentResponse getComponent(@WebParam(name = "GetComponentRequest", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters") GetComponentRequest parameters);

    @WebMethod(operationName = "getRecord", action = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02/getRecord")
    @WebResult(name = "GetRecordResponse", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters")
    GetRecordResponse getRecord(@WebParam(name = "GetRecordRequest", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters") GetRecordRequest parameters);

    @WebMethod(operationName = "registerRecord", action = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02/registerRecord")
    @WebResult(name = "RegisterRecordResponse", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters")
    RegisterRecordResponse registerRecord(@WebParam(name = "RegisterRecordRequest", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters") RegisterRecordRequest parameters);

    @WebMethod(operationName = "searchRecords", action = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02/searchRecords")
    @WebResult(name = "SearchRecordsResponse", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters")
    SearchRecordsResponse searchRecords(@WebParam(name = "SearchRecordsRequest", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", partName = "parameters") SearchRecordsRequest parameters);
}
