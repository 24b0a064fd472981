/*
 * Tests EvaluationRequestManagerBean both by calling it directly and by SOAP pushes of the
 * re-evaluation service. The first test has a request created once for a unit and found again
 * through the unit's valuations. The push test builds units whose Active valuations carry
 * evaluation ids, sends REM and SKIP pushes through the web service port, and reads back the
 * result codes and the stored valuation states. The same evaluation id appears on more than one
 * unit, so the test shows that a push acts only on the valuation of its own asset id.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationService;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.State;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman_default.bom.v02.service.BackendServiceHeader;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BaseException;

public class EvaluationRequestManagerBeanTest {

    private static RealEstateEvaluation valuationOf(FunctionalUnit unit) throws Exception {
        RealEstateEvaluation valuation = new RealEstateEvaluation();
        valuation.setCollateralAsset(unit);
        // A bare valuation of the unit, saved so that it has an id to look requests up by.
        return ContainerTestSupport.crud().save(valuation, ContainerTestSupport.systemContext());
    }

    @Test
    public void requestIsCreatedOnceForAUnitAndThenFoundThroughItsValuations() throws Exception {
        EvaluationRequestManager bean = ContainerTestSupport.lookup("EvaluationRequestManagerBean", EvaluationRequestManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        FunctionalUnit other = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());

        // findEager loads the unit by id. With the flag true a request is created when the unit
        // has none.
        EvaluationRequest created = bean.findOrCreateEvaluation(bean.findEager(unit.getId()), ContainerTestSupport.systemContext(), true);

        // A second call with the flag true returns the request already created, not a new one.
        assertEquals(created.getId(), bean.findOrCreateEvaluation(bean.findEager(unit.getId()), ContainerTestSupport.systemContext(), true).getId());
        assertEquals(unit.getId(), bean.getRequestById(created.getId()).getFunctionalUnit().getId());
        // Each valuationOf call saves a new valuation; the lookup starts from its id and answers
        // for that valuation's unit.
        assertTrue(bean.hasEvaluationRequestOnItsFU(valuationOf(unit).getId()));
        assertFalse(bean.hasEvaluationRequestOnItsFU(valuationOf(other).getId()));
        // With the flag false and no request on the unit, nothing is created and null comes back.
        assertEquals(null, bean.findOrCreateEvaluation(bean.findEager(other.getId()), ContainerTestSupport.systemContext(), false));
    }

    @Test
    public void skipWithoutAssetIdIsRefused() throws Exception {
        EvaluationRequestManager bean = ContainerTestSupport.lookup("EvaluationRequestManagerBean", EvaluationRequestManager.class);
        try {
            // An empty asset id, with an evaluation id of 1.
            bean.pushEvaluationStateSkip("", 1L, ContainerTestSupport.systemContext());
            fail("no asset id accepted");
        } catch (Exception e) {
            // The returned cause is not used; only the call is made.
            ContainerTestSupport.causeOf(e, BaseException.class);
        }
    }

    private static RealEstateEvaluation activeValuation(FunctionalUnit unit, long evaluationId) throws Exception {
        RealEstateEvaluation valuation = new RealEstateEvaluation();
        valuation.setCollateralAsset(unit);
        valuation.setEvaluationType("R1");
        valuation.setEvaluationCurrency("CZK");
        valuation.setBaseValue(new BigDecimal("3000000"));
        valuation.setEvaluationFinishedDate(new Date());
        valuation.setState("Active");
        // The evaluation id is stored as a BigDecimal, and state() matches it in the same form.
        valuation.setEvaluationId(BigDecimal.valueOf(evaluationId));
        return ContainerTestSupport.crud().save(valuation, ContainerTestSupport.systemContext());
    }

    /**
     * With no evaluation ids the unit has no valuations; the SKIP case uses such a unit.
     */
    private static FunctionalUnit unitWithValuations(String assetId, long... evaluationIds) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit.setCurrency("CZK");
        unit.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        for (long evaluationId : evaluationIds) {
            activeValuation(unit, evaluationId);
        }
        return unit;
    }

    /** A push of the valuation system over SOAP; its result. */
    static CSServiceResult push(String assetId, State state, long evaluationId) throws Exception {
        PushEvaluationStateRequest request = new PushEvaluationStateRequest();
        request.setAssetId(assetId);
        request.setEvaluationId(evaluationId);
        request.setState(state);
        BackendServiceHeader header = new BackendServiceHeader();
        // nanoTime gives each push its own transaction uid in the header.
        header.setTrnUid(System.nanoTime());
        // The push goes through the SOAP port of the service implementation, not a direct bean
        // call, and only the result code of its status is returned.
        return ContainerTestSupport.soapPort(RECollateralEvaluationServiceImpl.class, RECollateralEvaluationService.class)
                .pushEvaluationState(request, header).getStatus().getResult();
    }

    private static String state(FunctionalUnit unit, long evaluationId) throws Exception {
        // get(0) throws when the unit has no valuation with that evaluation id, and the state is
        // cast to String.
        return (String) ContainerTestSupport.crud().runJPQLQuery("select v.state from RealEstateEvaluation v where v.collateralAsset.id = ?1 and v.evaluationId = ?2",
                unit.getId(), BigDecimal.valueOf(evaluationId)).get(0);
    }

    /** The valuation system's REM unlinks the valuation of the pushed id only; its SKIP unlinks the valuation from its request, which is cancelled. */
    @Test
    public void removeAndSkipPushesFindTheValuationOfTheirId() throws Exception {
        String key = "REMSKIP-" + System.nanoTime();
        // Evaluation id 5001 exists on both this unit and the next, so a REM has to find the
        // valuation by asset id as well as by evaluation id.
        FunctionalUnit both = unitWithValuations(key + "-1", 5001L, 5002L);
        FunctionalUnit single = unitWithValuations(key + "-2", 5001L);
        // This unit gets no active valuations from the helper; its only valuation is the linked
        // one added below.
        FunctionalUnit requested = unitWithValuations(key + "-3");
        EvaluationRequest request = new EvaluationRequest();
        request.setAssetId(key + "-3");
        request.setEvaluationId("5002");
        request.setFunctionalUnit(requested);
        request = ContainerTestSupport.crud().save(request, ContainerTestSupport.systemContext());
        RealEstateEvaluation skipped = valuationOf(requested);
        skipped.setState("Active");
        skipped.setEvaluationId(new BigDecimal("5002"));
        // The skipped valuation carries the request's evaluation id, 5002, and is linked to the
        // request.
        skipped.setEvaluationRequest(request);
        skipped = ContainerTestSupport.crud().save(skipped, ContainerTestSupport.systemContext());

        // REM 5002 on the first unit must make only its 5002 valuation Inactive.
        assertEquals(CSServiceResult.OK, push(key + "-1", State.REM, 5002L));
        // REM 5001 on the second unit must leave the first unit's 5001 valuation Active.
        assertEquals(CSServiceResult.OK, push(key + "-2", State.REM, 5001L));
        // No valuation of the second unit has id 5009, and the push then answers WRN rather than
        // OK.
        assertEquals(CSServiceResult.WRN, push(key + "-2", State.REM, 5009L));
        // SKIP 5002 on the third unit must unlink the skipped valuation and remove its request.
        assertEquals(CSServiceResult.OK, push(key + "-3", State.SKIP, 5002L));

        assertEquals("Inactive", state(both, 5002L));
        assertEquals("Active", state(both, 5001L));
        assertEquals("Inactive", state(single, 5001L));
        assertEquals(null, ContainerTestSupport.crud().runJPQLQuery("select v.evaluationRequest.id from RealEstateEvaluation v where v.id = ?1", skipped.getId()).get(0));
        // find returns null once the request is gone.
        assertEquals(null, ContainerTestSupport.crud().find(EvaluationRequest.class, request.getId()));
    }
}
