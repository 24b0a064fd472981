package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BaseException;

public class EvaluationRequestManagerBeanTest {

    private static RealEstateEvaluation valuationOf(FunctionalUnit unit) throws Exception {
        RealEstateEvaluation valuation = new RealEstateEvaluation();
        valuation.setCollateralAsset(unit);
        return ContainerTestSupport.crud().save(valuation, ContainerTestSupport.systemContext());
    }

    @Test
    public void requestIsCreatedOnceForAUnitAndThenFoundThroughItsValuations() throws Exception {
        EvaluationRequestManager bean = ContainerTestSupport.lookup("EvaluationRequestManagerBean", EvaluationRequestManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        FunctionalUnit other = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());

        EvaluationRequest created = bean.findOrCreateEvaluation(bean.findEager(unit.getId()), ContainerTestSupport.systemContext(), true);

        assertEquals(created.getId(), bean.findOrCreateEvaluation(bean.findEager(unit.getId()), ContainerTestSupport.systemContext(), true).getId());
        assertEquals(unit.getId(), bean.getRequestById(created.getId()).getFunctionalUnit().getId());
        assertTrue(bean.hasEvaluationRequestOnItsFU(valuationOf(unit).getId()));
        assertFalse(bean.hasEvaluationRequestOnItsFU(valuationOf(other).getId()));
        assertEquals(null, bean.findOrCreateEvaluation(bean.findEager(other.getId()), ContainerTestSupport.systemContext(), false));
    }

    @Test
    public void skipWithoutAssetIdIsRefused() throws Exception {
        EvaluationRequestManager bean = ContainerTestSupport.lookup("EvaluationRequestManagerBean", EvaluationRequestManager.class);
        try {
            bean.pushEvaluationStateSkip("", 1L, ContainerTestSupport.systemContext());
            fail("no asset id accepted");
        } catch (Exception e) {
            ContainerTestSupport.causeOf(e, BaseException.class);
        }
    }
}
