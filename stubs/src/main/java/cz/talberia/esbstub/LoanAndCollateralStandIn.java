package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.LoanAndCollateral;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.StartProcessRequest;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.StartProcessResponse;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the loan and collateral documentation process service. Each
 * started process is kept as an "lcdProcess" record under the client's cluid; a request without a
 * client or request type is refused.
 */
@WebService(endpointInterface = "cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.LoanAndCollateral",
        targetNamespace = "http://talberia.cz/colman_sdmx0003/services/loanandcollateral/v02_01",
        serviceName = "LoanAndCollateral", portName = "LoanAndCollateralPort")
public class LoanAndCollateralStandIn extends EsbService implements LoanAndCollateral {

    public LoanAndCollateralStandIn() {
        EsbRecords.kind("lcdProcess", StartProcessRequest.class);
    }

    @Override
    public StartProcessResponse startProcess(StartProcessRequest request) {
        StartProcessResponse response = new StartProcessResponse();
        if (request.getClient() == null || blank(request.getClient().getCluid())) {
            response.setStatus(EsbStatus.error(Status.class, "MISSING_CLIENT", "the process names no client"));
        } else if (request.getRequestType() == null) {
            response.setStatus(EsbStatus.error(Status.class, "MISSING_REQUEST_TYPE", "the process has no request type"));
        } else {
            records().add("lcdProcess", request.getClient().getCluid(), request);
            response.setStatus(EsbStatus.ok(Status.class));
        }
        return response;
    }
}
