package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.ENPushEvaluationLinkInfoAction;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.GetEvaluationResultRequest;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.GetEvaluationResultResponse;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LinkEvaluation;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.PushEvaluationLinkInfoRequest;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.PushEvaluationLinkInfoResponse;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.REEvaluationSteeringService;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the real estate re-evaluation steering service. The results
 * are the "evaluation" records keyed by evaluation id; linking an evaluation to an asset (action L)
 * keeps an "evaluationLink" record under the asset id, unlinking (U) drops it.
 */
@WebService(endpointInterface = "cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.REEvaluationSteeringService",
        targetNamespace = "http://talberia.cz/colman_srev0001/services/reevaluationsteeringservice/v02_02",
        serviceName = "REEvaluationSteeringService", portName = "REEvaluationSteeringServicePort")
public class REEvaluationSteeringServiceStandIn extends EsbService implements REEvaluationSteeringService {

    public REEvaluationSteeringServiceStandIn() {
        EsbRecords.kind("evaluation", GetEvaluationResultResponse.class);
        EsbRecords.kind("evaluationLink", LinkEvaluation.class);
    }

    @Override
    public GetEvaluationResultResponse getEvaluationResult(GetEvaluationResultRequest request) {
        GetEvaluationResultResponse result = records().one("evaluation", String.valueOf(request.getEvaluationId()), GetEvaluationResultResponse.class);
        if (result == null) {
            GetEvaluationResultResponse response = new GetEvaluationResultResponse();
            response.setEvaluationId(request.getEvaluationId());
            response.setStatus(EsbStatus.notFound(Status.class, "Evaluation", String.valueOf(request.getEvaluationId())));
            return response;
        }
        result.setEvaluationId(request.getEvaluationId());
        result.setStatus(EsbStatus.ok(Status.class));
        return result;
    }

    @Override
    public PushEvaluationLinkInfoResponse pushEvaluationLinkInfo(PushEvaluationLinkInfoRequest request) {
        PushEvaluationLinkInfoResponse response = new PushEvaluationLinkInfoResponse();
        if (blank(request.getAssetId()) || request.getAction() == null || request.getValuations() == null) {
            response.setStatus(EsbStatus.error(Status.class, "INVALID_REQUEST", "asset id, action and valuations are required"));
            return response;
        }
        for (LinkEvaluation valuation : request.getValuations().getValuation()) {
            if (records().one("evaluation", String.valueOf(valuation.getEvaluationId()), GetEvaluationResultResponse.class) == null) {
                response.setStatus(EsbStatus.notFound(Status.class, "Evaluation", String.valueOf(valuation.getEvaluationId())));
                return response;
            }
        }
        if (request.getAction() == ENPushEvaluationLinkInfoAction.U) {
            records().remove("evaluationLink", request.getAssetId());
        } else {
            records().remove("evaluationLink", request.getAssetId());
            for (LinkEvaluation valuation : request.getValuations().getValuation()) {
                records().add("evaluationLink", request.getAssetId(), valuation);
            }
        }
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
