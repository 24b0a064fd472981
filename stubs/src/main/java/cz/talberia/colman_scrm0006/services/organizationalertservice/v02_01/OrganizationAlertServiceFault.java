package cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "OrganizationAlertServiceFault", targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01")
public class OrganizationAlertServiceFault extends Exception {

    private final CSFault faultInfo;

    public OrganizationAlertServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
