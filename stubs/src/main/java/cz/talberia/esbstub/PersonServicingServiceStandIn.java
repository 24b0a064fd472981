package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_scrm0007.services.personservicingservice.ClientServicing;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientBusinessTeamRequest;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientBusinessTeamResponse;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientServicingRequest;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientServicingResponse;
import cz.talberia.colman_scrm0007.services.personservicingservice.PersonServicingService;
import cz.talberia.colman_scrm0007.services.personservicingservice.Position;
import cz.talberia.colman_scrm0007.services.personservicingservice.Positions;

import java.util.List;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM person servicing service. Answers from the
 * "personServicing" records (servicing data) and the "personTeam" records (business team
 * positions), keyed by cluid.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0007.services.personservicingservice.PersonServicingService",
        targetNamespace = "http://talberia.cz/colman_scrm0007/services/personservicingservice",
        serviceName = "PersonServicingService", portName = "PersonServicingServicePort")
public class PersonServicingServiceStandIn extends EsbService implements PersonServicingService {

    public PersonServicingServiceStandIn() {
        EsbRecords.kind("personServicing", ClientServicing.class);
        EsbRecords.kind("personTeam", Position.class);
    }

    @Override
    public GetClientServicingResponse getClientServicing(GetClientServicingRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientServicingResponse response = new GetClientServicingResponse();
        ClientServicing servicing = records().one("personServicing", String.valueOf(cluid), ClientServicing.class);
        response.setClientServicing(servicing);
        response.setStatus(servicing == null ? EsbStatus.notFound(Status.class, "ClientServicing", cluid) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetClientBusinessTeamResponse getClientBusinessTeam(GetClientBusinessTeamRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientBusinessTeamResponse response = new GetClientBusinessTeamResponse();
        if (records().one("personServicing", String.valueOf(cluid), ClientServicing.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "ClientServicing", cluid));
            return response;
        }
        List<Position> positions = records().all("personTeam", cluid, Position.class);
        response.setPositions(new Positions());
        response.getPositions().getPosition().addAll(positions);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
