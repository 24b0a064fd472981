package cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "PartnerMergeSplitServiceFault", targetNamespace = "http://talberia.cz/colman_clm0001/services/partnermergesplitservice/v01_01")
public class PartnerMergeSplitServiceFault extends Exception {

    private final CSFault faultInfo;

    public PartnerMergeSplitServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PartnerMergeSplitServiceFault(String message, CSFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
