package cz.talberia.colman_sprn0002.services.docxmanagement;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the DocxManagement contract, built without a WSDL file: the port goes to the address
 * in integration.DocxManagement.destinationURL of the application properties.
 */
@WebServiceClient(name = "DocxManagement", targetNamespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement")
public class DocxManagement_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sprn0002/services/docxmanagement", "DocxManagement");
    public static final QName PORT = new QName("http://talberia.cz/colman_sprn0002/services/docxmanagement", "DocxManagementPort");

    public DocxManagement_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(DocxManagement.class));
    }

    @WebEndpoint(name = "DocxManagementPort")
    public DocxManagement getDocxManagement() {
        return super.getPort(PORT, DocxManagement.class);
    }
}
