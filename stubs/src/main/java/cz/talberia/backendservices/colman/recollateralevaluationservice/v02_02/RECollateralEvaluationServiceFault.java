/*
 * Checked exception that carries a CSFault payload, which getFaultInfo returns.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import cz.talberia.colman_default.fault.v01.CSFault;
import javax.xml.ws.WebFault;

@WebFault(name = "RECollateralEvaluationServiceFault", targetNamespace = "http://talberia.cz/backendservices/colman/recollateralevaluationservice/v02_02")
public class RECollateralEvaluationServiceFault extends Exception {

    private final CSFault faultInfo;

    public RECollateralEvaluationServiceFault(String message, CSFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RECollateralEvaluationServiceFault(String message, CSFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CSFault getFaultInfo() {
        return faultInfo;
    }
}
