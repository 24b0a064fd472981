package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the AccountReservationService contract, built without a WSDL file: the port goes to the address
 * in integration.AccountReservationService.destinationURL of the application properties.
 */
@WebServiceClient(name = "AccountReservationService", targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01")
public class AccountReservationService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", "AccountReservationService");
    public static final QName PORT = new QName("http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01", "AccountReservationServicePort");

    public AccountReservationService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(AccountReservationService.class));
    }

    @WebEndpoint(name = "AccountReservationServicePort")
    public AccountReservationService getAccountReservationService() {
        return super.getPort(PORT, AccountReservationService.class);
    }
}
