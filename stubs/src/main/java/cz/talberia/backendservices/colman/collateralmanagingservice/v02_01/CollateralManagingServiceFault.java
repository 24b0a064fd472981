package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "CollateralManagingServiceFault", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01")
public class CollateralManagingServiceFault extends Exception {

    private final CSFault faultInfo;

    public CollateralManagingServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CollateralManagingServiceFault(String message, CSFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
