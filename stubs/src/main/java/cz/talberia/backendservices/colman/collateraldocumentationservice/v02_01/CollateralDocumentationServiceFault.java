package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "CollateralDocumentationServiceFault", targetNamespace = "http://talberia.cz/backendservices/colman/collateraldocumentationservice/v02_01")
public class CollateralDocumentationServiceFault extends Exception {

    private final CSFault faultInfo;

    public CollateralDocumentationServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CollateralDocumentationServiceFault(String message, CSFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
