package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the EssoGroupService contract, built without a WSDL file: the port goes to the address
 * in integration.EssoGroupService.destinationURL of the application properties.
 */
@WebServiceClient(name = "EssoGroupService", targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03")
public class EssoGroupService_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", "EssoGroupService");
    public static final QName PORT = new QName("http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03", "EssoGroupServicePort");

    public EssoGroupService_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(EssoGroupService.class));
    }

    @WebEndpoint(name = "EssoGroupServicePort")
    public EssoGroupService getEssoGroupService() {
        return super.getPort(PORT, EssoGroupService.class);
    }
}
