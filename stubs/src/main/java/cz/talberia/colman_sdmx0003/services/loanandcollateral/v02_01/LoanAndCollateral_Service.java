package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the LoanAndCollateral contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.LoanAndCollateral.destinationURL of the application properties.
 */
@WebServiceClient(name = "LoanAndCollateral", targetNamespace = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01")
public class LoanAndCollateral_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01", "LoanAndCollateral");
    public static final QName PORT = new QName("http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01", "LoanAndCollateralPort");

    public LoanAndCollateral_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(LoanAndCollateral.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for LoanAndCollateral", e);
        }
    }

    @WebEndpoint(name = "LoanAndCollateralPort")
    public LoanAndCollateral getLoanAndCollateral() {
        return super.getPort(PORT, LoanAndCollateral.class);
    }
}
