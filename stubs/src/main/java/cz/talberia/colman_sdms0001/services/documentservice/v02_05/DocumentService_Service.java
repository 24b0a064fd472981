package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the DocumentService contract, built without a WSDL file: the port goes to the address
 * in integration.DocumentService.destinationURL of the application properties.
 */
@WebServiceClient(name = "DocumentService", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05")
public class DocumentService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", "DocumentService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", "DocumentServicePort");

    public DocumentService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(DocumentService.class));
    }

    @WebEndpoint(name = "DocumentServicePort")
    public DocumentService getDocumentService() {
        return super.getPort(PORT, DocumentService.class);
    }
}
