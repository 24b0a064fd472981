package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the LoanAndCollateral contract, built without a WSDL file: the port goes to the address
 * in integration.LoanAndCollateral.destinationURL of the application properties.
 */
@WebServiceClient(name = "LoanAndCollateral", targetNamespace = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01")
public class LoanAndCollateral_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01", "LoanAndCollateral");
    public static final QName PORT = new QName("http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01", "LoanAndCollateralPort");

    public LoanAndCollateral_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(LoanAndCollateral.class));
    }

    @WebEndpoint(name = "LoanAndCollateralPort")
    public LoanAndCollateral getLoanAndCollateral() {
        return super.getPort(PORT, LoanAndCollateral.class);
    }
}
