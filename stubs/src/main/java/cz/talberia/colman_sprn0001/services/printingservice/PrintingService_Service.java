package cz.talberia.colman_sprn0001.services.printingservice;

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
 * JAX-WS client of the PrintingService contract, with no WSDL file of its own: the service description
 * is read from the endpoint at integration.PrintingService.destinationURL of the application properties
 * (its "?wsdl"), and the port sends to that address.
 */
@WebServiceClient(name = "PrintingService", targetNamespace = "http://talberia.cz/colman_sprn0001/services/printingservice")
public class PrintingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sprn0001/services/printingservice", "PrintingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sprn0001/services/printingservice", "PrintingServicePort");

    public PrintingService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(PrintingService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for PrintingService: integration.PrintingService.destinationURL", e);
        }
    }

    @WebEndpoint(name = "PrintingServicePort")
    public PrintingService getPrintingService() {
        PrintingService port = super.getPort(PORT, PrintingService.class);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, EsbAddress.of(PrintingService.class));
        return port;
    }
}
