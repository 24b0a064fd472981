package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ClientAgreementRelations;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpService;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FullProductInstancePartyRelation;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.GetProductInstancePositionRequest;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.GetProductInstancePositionResponse;

import java.util.List;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the loan product position service. Answers from the
 * "loanPosition" records (client, product instance and its agreement positions), keyed by the
 * product instance's evidence number. An unknown number is answered OK without relations, as the
 * service tells that it holds no such product instance.
 */
@WebService(endpointInterface = "cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpService",
        targetNamespace = "http://talberia.cz/colman_scgp0001/services/colmancgpservice/v02_04",
        serviceName = "ColmanCgpService", portName = "ColmanCgpServicePort")
public class ColmanCgpServiceStandIn extends EsbService implements ColmanCgpService {

    public ColmanCgpServiceStandIn() {
        EsbRecords.kind("loanPosition", FullProductInstancePartyRelation.class);
    }

    @Override
    public GetProductInstancePositionResponse getProductInstancePosition(GetProductInstancePositionRequest request) {
        String evidenceNumber = request.getProductInstance() == null ? null : request.getProductInstance().getEvidenceNumber();
        GetProductInstancePositionResponse response = new GetProductInstancePositionResponse();
        List<FullProductInstancePartyRelation> relations = records().all("loanPosition", String.valueOf(evidenceNumber),
                FullProductInstancePartyRelation.class);
        response.setStatus(EsbStatus.ok(Status.class));
        if (relations.isEmpty()) {
            return response;
        }
        response.setClientAgreementRelations(new ClientAgreementRelations());
        response.getClientAgreementRelations().getPartyProductInstanceRelation().addAll(relations);
        return response;
    }
}
