package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the EssoGroupService contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.EssoGroupService.destinationURL of the application properties.
 */
@WebServiceClient(name = "EssoGroupService", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03")
public class EssoGroupService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", "EssoGroupService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", "EssoGroupServicePort");

    public EssoGroupService_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(EssoGroupService.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for EssoGroupService", e);
        }
    }

    @WebEndpoint(name = "EssoGroupServicePort")
    public EssoGroupService getEssoGroupService() {
        return super.getPort(PORT, EssoGroupService.class);
    }
}
