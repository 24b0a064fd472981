/*
 * Drives the SOAP pushEvaluationState operation end to end in the container. A VFS push for a
 * saved functional unit leaves an evaluation request linked to that unit. A CAN push for the same
 * asset then unlinks that request and deletes it. Each push goes through the service port with its
 * own transaction uid in the header. The linked request id is read back with JPQL, so the
 * assertions see stored state rather than the unit object held in the test.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationService;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.State;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman_default.bom.v02.service.BackendServiceHeader;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class PushEvaluationStateCancelTest {

    /**
     * Sends one push for the given asset and state. The evaluation id is fixed at 24, so every
     * push in this test names the same evaluation, and only the trnUid changes per call.
     */
    private static PushEvaluationStateResponse push(String assetId, State state, long trnUid) throws Exception {
        PushEvaluationStateRequest request = new PushEvaluationStateRequest();
        request.setAssetId(assetId);
        request.setEvaluationId(24L);
        request.setState(state);
        BackendServiceHeader header = new BackendServiceHeader();
        header.setTrnUid(trnUid);
        return ContainerTestSupport.soapPort(RECollateralEvaluationServiceImpl.class, RECollateralEvaluationService.class)
                .pushEvaluationState(request, header);
    }

    /**
     * The inner join yields no row when the unit has no actual evaluation request, so this returns
     * null in that case and the first id otherwise.
     */
    private static Long actualRequestId(FunctionalUnit unit) throws Exception {
        List<Long> ids = ContainerTestSupport.crud().runJPQLQuery(
                "select r.id from FunctionalUnit f join f.actualEvaluationRequest r where f.id = ?1", unit.getId());
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Test
    public void aCancelledEvaluationReleasesTheUnitAndDeletesItsRequest() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("PESC-FU-1");
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        assertEquals(CSServiceResult.OK, push("PESC-FU-1", State.VFS, 2401L).getStatus().getResult());
        // The id is kept so that the entity can be looked up again after the cancel.
        Long requestId = actualRequestId(unit);
        assertNotNull(requestId);

        assertEquals(CSServiceResult.OK, push("PESC-FU-1", State.CAN, 2402L).getStatus().getResult());

        assertNull(actualRequestId(unit));
        // Checking the entity as well as the link tells "deleted" apart from "only detached".
        assertNull(crud.find(EvaluationRequest.class, requestId));
        // An asset id that no saved unit carries must come back as NON_EXISTENT_ASSET_ID in the
        // first error.
        assertEquals("NON_EXISTENT_ASSET_ID",
                push("PESC-FU-NONE", State.CAN, 2403L).getStatus().getErrors().getError().get(0).getCode());
    }
}
