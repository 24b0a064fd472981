package cz.talberia.esbstub;

import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.CreateCaseRequest;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.CreateCaseResponse;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.DynamicCaseService;

import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the dynamic case service. Each created case is kept as a
 * "case" record under a new case id; a case without a type or attributes is refused.
 */
@WebService(endpointInterface = "cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.DynamicCaseService",
        targetNamespace = "http://talberia.cz/colman_ssc0001/services/dynamiccaseservice/v02_02",
        serviceName = "DynamicCaseService", portName = "DynamicCaseServicePort")
public class DynamicCaseServiceStandIn extends EsbService implements DynamicCaseService {

    private final AtomicLong next = new AtomicLong(1);

    public DynamicCaseServiceStandIn() {
        EsbRecords.kind("case", CreateCaseRequest.Case.class);
    }

    @Override
    public CreateCaseResponse createCase(CreateCaseRequest request) {
        CreateCaseResponse response = new CreateCaseResponse();
        CreateCaseResponse.Status status = new CreateCaseResponse.Status();
        CreateCaseRequest.Case c = request.getCase();
        if (c == null || blank(c.getCaseType()) || c.getAttributes() == null || c.getAttributes().getAttribute().isEmpty()) {
            status.setResult("ERR");
            status.setErrors(EsbStatus.error(cz.talberia.colman_default.bom.service.Status.class, "INVALID_CASE",
                    "a case needs a case type and attributes").getErrors());
        } else {
            String id = "CASE-" + next.getAndIncrement();
            records().add("case", id, c);
            response.setCaseId(id);
            status.setResult("OK");
        }
        response.setStatus(status);
        return response;
    }
}
