package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.Client;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.ClientRatingService;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.GetClientRatingRequest;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.GetClientRatingResponse;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the client rating service. Answers from the "rating" records
 * (client rating and CNB classification), keyed by cluid.
 */
@WebService(endpointInterface = "cz.talberia.colman_sods0001.services.clientratingservice.v02_01.ClientRatingService",
        targetNamespace = "http://talberia.cz/colman_sods0001/services/clientratingservice/v02_01",
        serviceName = "ClientRatingService", portName = "ClientRatingServicePort")
public class ClientRatingServiceStandIn extends EsbService implements ClientRatingService {

    public ClientRatingServiceStandIn() {
        EsbRecords.kind("rating", Client.class);
    }

    @Override
    public GetClientRatingResponse getClientRating(GetClientRatingRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientRatingResponse response = new GetClientRatingResponse();
        Client rating = records().one("rating", String.valueOf(cluid), Client.class);
        response.setClient(rating);
        response.setStatus(rating == null ? EsbStatus.notFound(Status.class, "ClientRating", cluid) : EsbStatus.ok(Status.class));
        return response;
    }
}
