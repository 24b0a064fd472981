package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.CadastreProposal;
import cz.talberia.colman_default.fault.v01.CSFault;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.Fault;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetLVRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetLVResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetNotificationMessagesRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetNotificationMessagesResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetRealEstatesByCadastreProcedureRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetRealEstatesByCadastreProcedureResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.KNProxyService;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.OwnershipCertificateReport;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.RegisterProposalAsyncRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.RegisterProposalAsyncResponse;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the cadastre (KN) proxy. Ownership certificate reports are
 * "ownershipCertificate" records keyed by the request id the caller asks with (error code 103 when
 * there is none); the real estates of a cadastre procedure are "cadastreProcedure" records keyed
 * {@code siteCode/year/orderNumber/procedureType}; registered proposals are kept as "proposal"
 * records keyed by proposal id.
 */
@WebService(endpointInterface = "cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.KNProxyService",
        targetNamespace = "http://talberia.cz/colman_sknp0001/services/knproxyservice/v02_01",
        serviceName = "KNProxyService", portName = "KNProxyServicePort")
public class KNProxyServiceStandIn extends EsbService implements KNProxyService {

    public KNProxyServiceStandIn() {
        EsbRecords.kind("ownershipCertificate", OwnershipCertificateReport.class);
        EsbRecords.kind("cadastreProcedure", GetRealEstatesByCadastreProcedureResponse.class);
        EsbRecords.kind("proposal", CadastreProposal.class);
    }

    @Override
    public GetLVResponse getLV(GetLVRequest request) {
        String requestId = request.getGetCriteria() == null ? null : request.getGetCriteria().getRequestID();
        GetLVResponse response = new GetLVResponse();
        OwnershipCertificateReport report = records().one("ownershipCertificate", String.valueOf(requestId), OwnershipCertificateReport.class);
        if (report == null) {
            response.setStatus(EsbStatus.error(Status.class, "103", "no ownership certificate for request " + requestId));
            return response;
        }
        response.setReport(report);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetRealEstatesByCadastreProcedureResponse getRealEstatesByCadastreProcedure(GetRealEstatesByCadastreProcedureRequest request) {
        String key = request.getCadastreSiteCode() + "/" + request.getCreatedYear() + "/" + request.getOrderNumber() + "/" + request.getProcedureType();
        GetRealEstatesByCadastreProcedureResponse found = records().one("cadastreProcedure", key, GetRealEstatesByCadastreProcedureResponse.class);
        if (found == null) {
            GetRealEstatesByCadastreProcedureResponse response = new GetRealEstatesByCadastreProcedureResponse();
            response.setStatus(EsbStatus.notFound(Status.class, "CadastreProcedure", key));
            return response;
        }
        found.setStatus(EsbStatus.ok(Status.class));
        return found;
    }

    @Override
    public RegisterProposalAsyncResponse registerProposalAsync(RegisterProposalAsyncRequest request) throws Fault {
        CadastreProposal proposal = request.getCadastreProposal();
        String id = request.getProposalId() != null ? request.getProposalId().getProposalId()
                : proposal != null && proposal.getProposalId() != null ? proposal.getProposalId().getEntityId() : null;
        if (proposal == null || blank(id) || proposal.getRealEstates() == null || proposal.getParties() == null) {
            CSFault info = new CSFault();
            info.setErrorCode("INVALID_PROPOSAL");
            info.setErrorMessage("a proposal needs an id, real estates and parties");
            throw new Fault(info.getErrorMessage(), info);
        }
        records().replace("proposal", id, proposal);
        return new RegisterProposalAsyncResponse();
    }

    @Override
    public GetNotificationMessagesResponse getNotificationMessages(GetNotificationMessagesRequest request) {
        return new GetNotificationMessagesResponse();
    }
}
