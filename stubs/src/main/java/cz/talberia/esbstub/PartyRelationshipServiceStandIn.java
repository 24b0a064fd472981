package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.GetRelationshipsRequest;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.GetRelationshipsResponse;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipGetResponse;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipService;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.Relationships;

import java.util.List;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM party relationship service. Answers from the
 * "relationship" records, keyed by the cluid of the client they start from.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipService",
        targetNamespace = "http://talberia.cz/colman_scrm0004/services/partyrelationshipservice/v02_03",
        serviceName = "PartyRelationshipService", portName = "PartyRelationshipServicePort")
public class PartyRelationshipServiceStandIn extends EsbService implements PartyRelationshipService {

    public PartyRelationshipServiceStandIn() {
        EsbRecords.kind("relationship", PartyRelationshipGetResponse.class);
    }

    @Override
    public GetRelationshipsResponse getRelationships(GetRelationshipsRequest request) {
        String cluid = request.getRelationship() == null || request.getRelationship().getClient() == null ? null
                : request.getRelationship().getClient().getCluid();
        GetRelationshipsResponse response = new GetRelationshipsResponse();
        if (blank(cluid)) {
            response.setStatus(EsbStatus.error(Status.class, "MISSING_CLUID", "the client's cluid is required"));
            return response;
        }
        List<PartyRelationshipGetResponse> all = records().all("relationship", cluid, PartyRelationshipGetResponse.class);
        Integer pageNumber = request.getPaging() == null ? null : request.getPaging().getPageNumber();
        Integer pageSize = request.getPaging() == null ? null : request.getPaging().getPageSize();
        response.setRelationships(new Relationships());
        response.getRelationships().getRelationship().addAll(page(all, pageNumber, pageSize));
        Status status = EsbStatus.ok(Status.class);
        status.setQueryLastPage(lastPage(all.size(), pageNumber, pageSize));
        response.setStatus(status);
        return response;
    }
}
