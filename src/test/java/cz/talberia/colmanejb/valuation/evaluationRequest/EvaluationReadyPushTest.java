/*
 * A single ERE push for a freshly saved functional unit, sent straight to the service bean with no
 * header. The test then checks the one evaluation request stored for that unit, joined to its SPZ
 * result and its temporary functional unit.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.State;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The "evaluation ready" push: the result is fetched from the re-evaluation steering service and its codes are mapped. */
public class EvaluationReadyPushTest {

    @Test
    public void readyResultIsStoredWithItsMappedCodes() throws Exception {
        // The system context is bound to the thread before the unit is saved and the push is made.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        // The same asset id is set on the push request below, and that is how the push reaches
        // this unit.
        unit.setAssetId("P18-EVR-FU");
        unit.setCurrency("CZK");
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        PushEvaluationStateRequest request = new PushEvaluationStateRequest();
        request.setAssetId("P18-EVR-FU");
        request.setEvaluationId(5001L);
        request.setState(State.ERE);

        // The service bean is called directly with a null header, unlike the SOAP helper used by
        // the other push tests, and only the result code of its status is compared.
        assertEquals(CSServiceResult.OK, ContainerTestSupport.lookup("RECollateralEvaluationServiceBean", RECollateralEvaluationService.class)
                .pushEvaluationState(request, null).getStatus().getResult());

        // The joins are inner joins, so a request that lacks either the SPZ result or the
        // temporary unit yields no row. One row therefore proves that both were stored.
        List<Object[]> stored = ContainerTestSupport.crud().runJPQLQuery("select s.evaluationReason, s.evaluationCurrency, t.utilizationFu"
                + " from EvaluationRequest r join r.spzResult s join r.tempFunctionalUnit t where r.functionalUnit.id = ?1", Object[].class, unit.getId());
        assertEquals(1, stored.size());
        // The values are in the select's order: reason, currency, utilization of the temporary
        // unit.
        assertArrayEquals(new Object[] {"NEW_LOAN", "CZK", "FLAT"}, stored.get(0));
    }
}
