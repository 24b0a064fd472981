package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the RecordService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.RecordService.destinationURL of the application properties.
 */
@WebServiceClient(name = "RecordService", targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02")
public class RecordService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", "RecordService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sesp0001/services/recordservice/v02_02", "RecordServicePort");

    public RecordService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(RecordService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for RecordService", e);
        }
    }

    @WebEndpoint(name = "RecordServicePort")
    public RecordService getRecordService() {
        return super.getPort(PORT, RecordService.class);
    }
}
