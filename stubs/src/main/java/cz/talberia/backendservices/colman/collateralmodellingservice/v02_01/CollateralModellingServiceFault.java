package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "CollateralModellingServiceFault", targetNamespace = "http://talberia.cz/backendservices/colman/collateralmodellingservice/v02_01")
public class CollateralModellingServiceFault extends Exception {

    private final CSFault faultInfo;

    public CollateralModellingServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CollateralModellingServiceFault(String message, CSFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
