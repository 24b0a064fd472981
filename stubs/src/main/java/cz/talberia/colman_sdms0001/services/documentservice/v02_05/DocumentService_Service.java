package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the DocumentService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.DocumentService.destinationURL of the application properties.
 */
@WebServiceClient(name = "DocumentService", targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05")
public class DocumentService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", "DocumentService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sdms0001/services/documentservice/v02_05", "DocumentServicePort");

    public DocumentService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(DocumentService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for DocumentService", e);
        }
    }

    @WebEndpoint(name = "DocumentServicePort")
    public DocumentService getDocumentService() {
        return super.getPort(PORT, DocumentService.class);
    }
}
