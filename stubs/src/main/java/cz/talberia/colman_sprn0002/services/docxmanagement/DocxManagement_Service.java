package cz.talberia.colman_sprn0002.services.docxmanagement;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the DocxManagement contract, with no WSDL file of its own: the service description
 * is read from the endpoint at integration.DocxManagement.destinationURL of the application properties
 * (its "?wsdl"), and the port sends to that address.
 */
@WebServiceClient(name = "DocxManagement", targetNamespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement")
public class DocxManagement_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sprn0002/services/docxmanagement", "DocxManagement");
    public static final QName PORT = new QName("http://talberia.cz/colman_sprn0002/services/docxmanagement", "DocxManagementPort");

    public DocxManagement_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(DocxManagement.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for DocxManagement: integration.DocxManagement.destinationURL", e);
        }
    }

    @WebEndpoint(name = "DocxManagementPort")
    public DocxManagement getDocxManagement() {
        DocxManagement port = super.getPort(PORT, DocxManagement.class);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, EsbAddress.of(DocxManagement.class));
        return port;
    }
}
