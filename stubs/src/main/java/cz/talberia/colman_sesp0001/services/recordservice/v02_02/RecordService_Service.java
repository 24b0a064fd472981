package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the RecordService contract, built without a WSDL file: the port goes to the address
 * in integration.RecordService.destinationURL of the application properties.
 */
@WebServiceClient(name = "RecordService", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02")
public class RecordService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", "RecordService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", "RecordServicePort");

    public RecordService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(RecordService.class));
    }

    @WebEndpoint(name = "RecordServicePort")
    public RecordService getRecordService() {
        return super.getPort(PORT, RecordService.class);
    }
}
