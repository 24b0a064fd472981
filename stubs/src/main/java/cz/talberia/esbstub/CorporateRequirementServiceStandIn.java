package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CorporateRequirement;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CorporateRequirementService;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.SaveRequirementRequest;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.SaveRequirementResponse;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the corporate requirement service. Keeps each saved
 * requirement as a "requirement" record under the client's cluid; a requirement without a client
 * or case type is refused.
 */
@WebService(endpointInterface = "cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CorporateRequirementService",
        targetNamespace = "http://talberia.cz/colman_sdmx0001/services/corporaterequirementservice/v02_01",
        serviceName = "CorporateRequirementService", portName = "CorporateRequirementServicePort")
public class CorporateRequirementServiceStandIn extends EsbService implements CorporateRequirementService {

    public CorporateRequirementServiceStandIn() {
        EsbRecords.kind("requirement", CorporateRequirement.class);
    }

    @Override
    public SaveRequirementResponse saveRequirement(SaveRequirementRequest request) {
        CorporateRequirement requirement = request.getRequirement();
        SaveRequirementResponse response = new SaveRequirementResponse();
        if (requirement == null || requirement.getClient() == null || blank(requirement.getClient().getCluid())) {
            response.setStatus(EsbStatus.error(Status.class, "MISSING_CLIENT", "the requirement names no client"));
        } else if (blank(requirement.getCaseType())) {
            response.setStatus(EsbStatus.error(Status.class, "MISSING_CASE_TYPE", "the requirement has no case type"));
        } else {
            records().add("requirement", requirement.getClient().getCluid(), requirement);
            response.setStatus(EsbStatus.ok(Status.class));
        }
        return response;
    }
}
