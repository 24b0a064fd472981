package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "ColmanCgpServiceFault", targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04")
public class ColmanCgpServiceFault extends Exception {

    private final CSFault faultInfo;

    public ColmanCgpServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
