package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "Fault", targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01")
public class Fault extends Exception {

    private final CSFault faultInfo;

    /**
     * Only this constructor exists here, while a JAX-WS fault class also has one that takes a
     * cause.
     */
    public Fault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
