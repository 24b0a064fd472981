package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the ClientRatingService contract, built without a WSDL file: the port goes to the address
 * in integration.ClientRatingService.destinationURL of the application properties.
 */
@WebServiceClient(name = "ClientRatingService", targetNamespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01")
public class ClientRatingService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", "ClientRatingService");
    public static final QName PORT = new QName("http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01", "ClientRatingServicePort");

    public ClientRatingService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(ClientRatingService.class));
    }

    @WebEndpoint(name = "ClientRatingServicePort")
    public ClientRatingService getClientRatingService() {
        return super.getPort(PORT, ClientRatingService.class);
    }
}
