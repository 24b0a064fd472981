package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the ColmanCgpService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.ColmanCgpService.destinationURL of the application properties.
 */
@WebServiceClient(name = "ColmanCgpService", targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04")
public class ColmanCgpService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", "ColmanCgpService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04", "ColmanCgpServicePort");

    public ColmanCgpService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(ColmanCgpService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for ColmanCgpService", e);
        }
    }

    @WebEndpoint(name = "ColmanCgpServicePort")
    public ColmanCgpService getColmanCgpService() {
        return super.getPort(PORT, ColmanCgpService.class);
    }
}
