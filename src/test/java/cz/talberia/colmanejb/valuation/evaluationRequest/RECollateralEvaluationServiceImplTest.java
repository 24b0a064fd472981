/*
 * Covers two guards of pushEvaluationState that depend on RevStage records kept by
 * RevStageManager. A push for an asset with an unfinished stage is rejected. A push that matches a
 * finished stage gets that stage's stored response XML back. Stages are created and finished
 * through the manager's new-transaction methods, so they are committed before the SOAP call reads
 * them. Every push here carries state VFE.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.Test;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationService;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.State;
import cz.talberia.colman.model.valuation.realestatevaluation.RevStage;
import cz.talberia.colman_default.bom.v02.service.BackendServiceHeader;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.valuation.realestatevaluation.RevStageManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RECollateralEvaluationServiceImplTest {

    /**
     * State is fixed at VFE. Only the asset, evaluation id and trnUid vary between calls.
     */
    private static PushEvaluationStateResponse push(String assetId, long evaluationId, long trnUid) throws Exception {
        PushEvaluationStateRequest request = new PushEvaluationStateRequest();
        request.setAssetId(assetId);
        request.setEvaluationId(evaluationId);
        request.setState(State.VFE);
        BackendServiceHeader header = new BackendServiceHeader();
        header.setTrnUid(trnUid);
        return ContainerTestSupport.soapPort(RECollateralEvaluationServiceImpl.class, RECollateralEvaluationService.class)
                .pushEvaluationState(request, header);
    }

    private static RevStageManager stages() throws Exception {
        return ContainerTestSupport.lookup("RevStageManagerBean", RevStageManager.class);
    }

    @Test
    public void aPushForAnAssetWithARunningStageIsRejected() throws Exception {
        // The stage for T4-FU-1 (evaluation 1, state VFS, trnUid 10) is created but never
        // finished, so it stays running.
        stages().createRevStageInNewTransaction("T4-FU-1", 1L, "VFS", 10L, null, ContainerTestSupport.systemContext());

        // The push shares nothing with the open stage but the asset: its evaluation is 2 and its
        // trnUid is 11. The asset alone must therefore trigger the rejection.
        PushEvaluationStateResponse response = push("T4-FU-1", 2L, 11L);

        assertEquals(CSServiceResult.ERR, response.getStatus().getResult());
        // The error names the blocked asset through its entity id.
        BusinessError error = response.getStatus().getErrors().getError().get(0);
        assertEquals("ASSET_UNDER_PROCESS", error.getCode());
        assertEquals("T4-FU-1", error.getEntityId());
    }

    @Test
    public void aRepeatedPushGetsTheStoredResponseBack() throws Exception {
        // The stored response holds only an OK status. It is marshalled under an arbitrary QName,
        // and its XML is what the stage keeps.
        PushEvaluationStateResponse stored = new PushEvaluationStateResponse();
        stored.setStatus(new cz.talberia.colman_default.bom.v02.service.Status());
        stored.getStatus().setResult(CSServiceResult.OK);
        StringWriter xml = new StringWriter();
        JAXBContext.newInstance(PushEvaluationStateResponse.class).createMarshaller().marshal(
                new JAXBElement<>(new QName("stored", "response"), PushEvaluationStateResponse.class, stored), xml);
        // The stage key matches the push below: asset T4-FU-2, evaluation 3, VFE's wire value and
        // trnUid 12.
        RevStage stage = stages().createRevStageInNewTransaction("T4-FU-2", 3L, State.VFE.value(), 12L, null,
                ContainerTestSupport.systemContext());
        stage.setResponseXml(xml.toString());
        // The stage must be finished. An unfinished stage for this asset would be treated like the
        // running one in the first test and the push rejected.
        stages().finishInNewTransaction(stage, ContainerTestSupport.systemContext());

        PushEvaluationStateResponse response = push("T4-FU-2", 3L, 12L);

        // Only the result is compared, so this checks that the repeated push answers OK, as the
        // stored response does.
        assertEquals(CSServiceResult.OK, response.getStatus().getResult());
    }
}
