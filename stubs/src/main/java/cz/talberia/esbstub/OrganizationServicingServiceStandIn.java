package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.ClientServicing;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientBusinessTeamRequest;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientBusinessTeamResponse;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientServicingRequest;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientServicingResponse;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.OrganizationServicingService;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.Position;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.Positions;

import java.util.List;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM organization servicing service. Answers from the
 * "organizationServicing" records (servicing data) and the "organizationTeam" records (business team
 * positions), keyed by cluid.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0008.services.organizationservicingservice.OrganizationServicingService",
        targetNamespace = "http://talberia.cz/colman_scrm0008/services/organizationservicingservice",
        serviceName = "OrganizationServicingService", portName = "OrganizationServicingServicePort")
public class OrganizationServicingServiceStandIn extends EsbService implements OrganizationServicingService {

    public OrganizationServicingServiceStandIn() {
        EsbRecords.kind("organizationServicing", ClientServicing.class);
        EsbRecords.kind("organizationTeam", Position.class);
    }

    @Override
    public GetClientServicingResponse getClientServicing(GetClientServicingRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientServicingResponse response = new GetClientServicingResponse();
        ClientServicing servicing = records().one("organizationServicing", String.valueOf(cluid), ClientServicing.class);
        response.setClientServicing(servicing);
        response.setStatus(servicing == null ? EsbStatus.notFound(Status.class, "ClientServicing", cluid) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetClientBusinessTeamResponse getClientBusinessTeam(GetClientBusinessTeamRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientBusinessTeamResponse response = new GetClientBusinessTeamResponse();
        if (records().one("organizationServicing", String.valueOf(cluid), ClientServicing.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "ClientServicing", cluid));
            return response;
        }
        List<Position> positions = records().all("organizationTeam", cluid, Position.class);
        response.setPositions(new Positions());
        response.getPositions().getPosition().addAll(positions);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
