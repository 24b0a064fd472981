package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the ClientRatingService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.ClientRatingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "ClientRatingService", targetNamespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01")
public class ClientRatingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", "ClientRatingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", "ClientRatingServicePort");

    public ClientRatingService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(ClientRatingService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for ClientRatingService", e);
        }
    }

    @WebEndpoint(name = "ClientRatingServicePort")
    public ClientRatingService getClientRatingService() {
        return super.getPort(PORT, ClientRatingService.class);
    }
}
