package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the AccountReservationService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.AccountReservationService.destinationURL of the application properties.
 */
@WebServiceClient(name = "AccountReservationService", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01")
public class AccountReservationService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", "AccountReservationService");
    public static final QName PORT = new QName("http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", "AccountReservationServicePort");

    public AccountReservationService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(AccountReservationService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for AccountReservationService", e);
        }
    }

    @WebEndpoint(name = "AccountReservationServicePort")
    public AccountReservationService getAccountReservationService() {
        return super.getPort(PORT, AccountReservationService.class);
    }
}
