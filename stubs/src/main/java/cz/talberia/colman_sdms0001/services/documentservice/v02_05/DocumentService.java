package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "DocumentService", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface DocumentService {

    @WebMethod(operationName = "createDocument", action = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05/createDocument")
    @WebResult(name = "CreateDocumentResponse", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters")
    CreateDocumentResponse createDocument(@WebParam(name = "CreateDocumentRequest", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters") CreateDocumentRequest parameters) throws Fault;

    @WebMethod(operationName = "deleteDocument", action = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05/deleteDocument")
    @WebResult(name = "DeleteDocumentResponse", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters")
    DeleteDocumentResponse deleteDocument(@WebParam(name = "DeleteDocumentRequest", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters") DeleteDocumentRequest parameters) throws Fault;

    @WebMethod(operationName = "getDocument", action = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05/getDocument")
    @WebResult(name = "GetDocumentResponse", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters")
    GetDocumentResponse getDocument(@WebParam(name = "GetDocumentRequest", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters") GetDocumentRequest parameters) throws Fault;

    @WebMethod(operationName = "searchDocuments", action = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05/searchDocuments")
    @WebResult(name = "SearchDocumentsResponse", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters")
    SearchDocumentsResponse searchDocuments(@WebParam(name = "SearchDocumentsRequest", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters") SearchDocumentsRequest parameters) throws Fault;

    @WebMethod(operationName = "updateDocument", action = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05/updateDocument")
    @WebResult(name = "UpdateDocumentResponse", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters")
    UpdateDocumentResponse updateDocument(@WebParam(name = "UpdateDocumentRequest", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", partName = "parameters") UpdateDocumentRequest parameters) throws Fault;
}
