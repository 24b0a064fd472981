package cz.talberia.colman_sprn0001.services.printingservice;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the PrintingService contract, built without a WSDL file: the port goes to the address
 * in integration.PrintingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "PrintingService", targetNamespace = "http://talberia.cz/colman_sprn0001/services/printingservice")
public class PrintingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sprn0001/services/printingservice", "PrintingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sprn0001/services/printingservice", "PrintingServicePort");

    public PrintingService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(PrintingService.class));
    }

    @WebEndpoint(name = "PrintingServicePort")
    public PrintingService getPrintingService() {
        return super.getPort(PORT, PrintingService.class);
    }
}
