package cz.talberia.colman_scrm0005.services.personalertservice;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "PersonAlertServiceFault", targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice")
public class PersonAlertServiceFault extends Exception {

    private final CSFault faultInfo;

    public PersonAlertServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
