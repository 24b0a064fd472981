/*
 * Runs the request's collateralActivationPostFunction business method inside a JTA transaction
 * that the test begins, as the host does, then checks the store after commit or rollback. unit()
 * builds a functional unit with one property certificate and one LotREAI whose real estate id is
 * the asset id plus "-RE". nonMatching() attaches a non-matching item to a request loaded in the
 * open transaction, and an item counts as selected only when its asset item is also added to the
 * request's collateral asset items. Keys carry System.nanoTime(), so repeated runs against the
 * same store create new asset ids.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.State;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.valuation.NotMachingItem;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.Supervision;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BaseException;

/** Accepting a valuation request's merge: the request's "collateralActivationPostFunction" in the UI's transaction. */
public class EvaluationRequestBusinessMethodsTest {

    @After
    public void signOut() {
        // Clears the thread's context after each test, so a signed-in context set inside a test is
        // not seen by the next test on the same thread.
        MethodExecutionContextTreadLocal.set(null);
    }

    private static FunctionalUnit unit(String assetId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit.setCurrency("CZK");
        // The settings row is saved before the unit so the unit refers to a stored row.
        unit.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setFunctionalUnit(unit);
        certificate.setOwnershipCertificateNumber("LV-T25");
        LotREAI item = new LotREAI();
        item.setRealEstateID(assetId + "-RE");
        item.setAsset(unit);
        // The item belongs both to the unit (its asset) and to the unit's saved certificate.
        item.setPropertyCertificate(crud.save(certificate, ContainerTestSupport.systemContext()));
        crud.save(item, ContainerTestSupport.systemContext());
        return unit;
    }

    private static LotREAI item(String realEstateId) throws Exception {
        // get(0) throws IndexOutOfBoundsException when no item has this id, so unit() must have
        // run for the matching asset id first. Unique keys leave exactly one match.
        return (LotREAI) ContainerTestSupport.crud().runJPQLQuery("select i from LotREAI i where i.realEstateID = ?1", realEstateId).get(0);
    }

    private static NotMachingItem nonMatching(EvaluationRequest accepted, LotREAI item, FunctionalUnit checked, NotMachingItem.ProblemType problem) throws Exception {
        NotMachingItem nonMatching = new NotMachingItem();
        // The item and the checked unit are read again by id inside the caller's transaction,
        // instead of using the objects from setup.
        ContainerTestSupport.with(nonMatching, "assetItem", ContainerTestSupport.crud().find(LotREAI.class, item.getId()));
        ContainerTestSupport.with(nonMatching, "checkedFunctionalUnit", ContainerTestSupport.crud().find(FunctionalUnit.class, checked.getId()));
        ContainerTestSupport.with(nonMatching, "problem", problem);
        // The item is only added to the request's list here; nothing is saved directly.
        accepted.getNonMatchingItems().add(nonMatching);
        // It is returned so that the caller can select it by adding its asset item to the
        // collateral asset items.
        return nonMatching;
    }

    /**
     * The user accepts a supervision: of the non-matching items only the selected ones are merged (one item missing in
     * the valuation is deleted with its relationship to a real estate, one item of another unit is moved here), the supervision becomes the unit's valuation
     * and the request is removed.
     */
    @Test
    public void theAcceptMergesTheSelectedItemsAndTurnsTheSupervisionIntoTheUnitsValuation() throws Exception {
        ContainerTestSupport.context();
        // The user id of the authenticated user builds the context in which the business method
        // runs.
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        String key = "T25-EA-" + System.nanoTime();
        FunctionalUnit unit = unit(key + "-1");
        // This is the unit's own item. Marked COLMAN_NOT_PRESENT and selected, it is expected to
        // be deleted together with the relationship below.
        LotREAI missing = item(key + "-1-RE");
        RealEstateRelationshipREAI relationship = new RealEstateRelationshipREAI();
        relationship.setRealEstateFrom(missing);
        // The relationship runs from the missing item to a fresh Lot, and its deletion is checked
        // after the accept.
        relationship.setRealEstateTo(crud.save(new Lot(), ContainerTestSupport.systemContext()));
        relationship = crud.save(relationship, ContainerTestSupport.systemContext());
        FunctionalUnit other = unit(key + "-2");
        // This item belongs to the other unit. Marked REV_LINKED and selected, it is expected to
        // move to the first unit.
        LotREAI moved = item(key + "-2-RE");
        // This second item of the other unit has no certificate. It is listed as non-matching but
        // never selected, so it must stay where it is.
        LotREAI notSelected = new LotREAI();
        notSelected.setRealEstateID(key + "-3-RE");
        notSelected.setAsset(other);
        notSelected = crud.save(notSelected, ContainerTestSupport.systemContext());
        // The request's temporary unit is expected to be deleted by the accept.
        FunctionalUnit temporary = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        Supervision supervision = new Supervision();
        // Type T2 and base value 2500000 are what the unit's actual valuation must show
        // afterwards.
        supervision.setEvaluationType("T2");
        supervision.setBaseValue(new BigDecimal("2500000"));
        supervision.setEvaluationCurrency("CZK");
        supervision.setSupervisorUserName("jnovak");
        supervision.setEvaluationFinishedDate(new Date());
        EvaluationRequest request = new EvaluationRequest();
        request.setAssetId(key + "-1");
        // The evaluation id is stored on the request as the string "5302", and the resulting
        // valuation must carry the number 5302.
        request.setEvaluationId("5302");
        request.setFunctionalUnit(unit);
        request.setTempFunctionalUnit(temporary);
        request.setSupervision(crud.save(supervision, ContainerTestSupport.systemContext()));
        request = crud.save(request, ContainerTestSupport.systemContext());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

        tx.begin();
        try {
            // The request is loaded inside the transaction, so the changes made to it below belong
            // to that transaction.
            EvaluationRequest accepted = crud.find(EvaluationRequest.class, request.getId());
            accepted.getCollateralAssetItems().add(nonMatching(accepted, missing, unit, NotMachingItem.ProblemType.COLMAN_NOT_PRESENT).getAssetItem());
            accepted.getCollateralAssetItems().add(nonMatching(accepted, moved, unit, NotMachingItem.ProblemType.REV_LINKED).getAssetItem());
            // The result is ignored: this item is not added to the collateral asset items, so it
            // stays unselected.
            nonMatching(accepted, notSelected, unit, NotMachingItem.ProblemType.REV_LINKED);
            // The host binds the call's context to the thread (the valuation's asset refresh reads the user from it).
            MethodExecutionContextTreadLocal.set(ctx);
            // The business method is found by the entity class and its name, then run on the
            // loaded request with the signed-in context.
            BusinessMethods.find(EvaluationRequest.class, "collateralActivationPostFunction").execute(accepted, ctx);
            tx.commit();
        } finally {
            // The rollback runs only when commit did not happen, for example when the business
            // method threw.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        assertNull(crud.find(LotREAI.class, missing.getId()));
        assertNull(crud.find(RealEstateRelationshipREAI.class, relationship.getId()));
        // The moved item's asset id now equals the first unit's key.
        assertEquals(key + "-1", crud.runJPQLQuery("select i.asset.assetId from LotREAI i where i.id = ?1", moved.getId()).get(0));
        // The unselected item still belongs to the other unit.
        assertEquals(key + "-2", crud.runJPQLQuery("select i.asset.assetId from LotREAI i where i.id = ?1", notSelected.getId()).get(0));
        // The actual valuation is read by query from the stored unit, not from any object held by
        // the test.
        RealEstateEvaluation valuation = (RealEstateEvaluation) crud.runJPQLQuery("select f.actualValuation from FunctionalUnit f where f.id = ?1", unit.getId()).get(0);
        assertEquals("T2", valuation.getEvaluationType());
        assertEquals(0, new BigDecimal("2500000").compareTo(valuation.getBaseValue()));
        // The string "5302" from the request is compared as a number with the valuation's
        // BigDecimal evaluation id.
        assertEquals(0, new BigDecimal("5302").compareTo(valuation.getEvaluationId()));
        assertNull(crud.find(EvaluationRequest.class, request.getId()));
        assertNull(crud.find(FunctionalUnit.class, temporary.getId()));
    }

    @Test
    public void aRequestWithoutValuationResultsIsRefusedAndNoSelectedItemIsMoved() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        String key = "T25-ER-" + System.nanoTime();
        FunctionalUnit unit = unit(key + "-1");
        // The second unit only supplies the item that is selected below.
        unit(key + "-2");
        LotREAI moved = item(key + "-2-RE");
        EvaluationRequest request = new EvaluationRequest();
        request.setAssetId(key + "-1");
        request.setEvaluationId("5301");
        request.setFunctionalUnit(unit);
        // The request has a temporary unit but neither a supervision nor an SPZ result.
        request.setTempFunctionalUnit(crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext()));
        request = crud.save(request, ContainerTestSupport.systemContext());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

        tx.begin();
        try {
            EvaluationRequest accepted = crud.find(EvaluationRequest.class, request.getId());
            accepted.getCollateralAssetItems().add(nonMatching(accepted, moved, unit, NotMachingItem.ProblemType.REV_LINKED).getAssetItem());
            BusinessMethods.find(EvaluationRequest.class, "collateralActivationPostFunction").execute(accepted, ctx);
            // An AssertionError from fail is not a BaseException, so it escapes the catch and
            // fails the test.
            fail("a request without SPZ result or supervision was accepted");
        } catch (BaseException e) {
            // Both the exception type and its exact message are required.
            assertEquals("evaluationRequest is empty", e.getMessage());
        } finally {
            // After the exception the transaction is still open, so it is rolled back here, and
            // the selection made above is undone with it.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
        // After the rollback the selected item still belongs to the second unit.
        assertEquals(key + "-2", crud.runJPQLQuery("select i.asset.assetId from LotREAI i where i.id = ?1", moved.getId()).get(0));
        // The request is counted by query to show it still exists.
        assertEquals(1, crud.runJPQLQuery("select r.id from EvaluationRequest r where r.id = ?1", request.getId()).size());
    }

    /** The valuation system pushes a finished valuation (VFE, then ERE) and the user accepts it: it becomes the unit's actual valuation and the request goes. */
    @Test
    public void aPushedValuationIsAcceptedAsTheUnitsActualValuation() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        // Two evaluation ids, each on a new unit whose asset id carries nanoTime.
        for (long evaluationId : new long[] {5001L, 5002L}) {
            String assetId = "T37-ACC-" + System.nanoTime();
            FunctionalUnit unit = unit(assetId);
            // VFE is pushed before ERE for the same id. Each push goes over SOAP through the
            // helper in EvaluationRequestManagerBeanTest, and each must return OK.
            assertEquals(CSServiceResult.OK, EvaluationRequestManagerBeanTest.push(assetId, State.VFE, evaluationId));
            assertEquals(CSServiceResult.OK, EvaluationRequestManagerBeanTest.push(assetId, State.ERE, evaluationId));
            // The pushes must have left a request on the unit. Its id is found by the unit and
            // taken from the first row.
            Long requestId = (Long) crud.runJPQLQuery("select r.id from EvaluationRequest r where r.functionalUnit.id = ?1", unit.getId()).get(0);
            TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

            tx.begin();
            try {
                MethodExecutionContextTreadLocal.set(ctx);
                // The request is loaded again inside the transaction before the business method
                // runs on it.
                BusinessMethods.find(EvaluationRequest.class, "collateralActivationPostFunction").execute(crud.find(EvaluationRequest.class, requestId), ctx);
                tx.commit();
            } finally {
                if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                    tx.rollback();
                }
            }

            RealEstateEvaluation valuation = (RealEstateEvaluation) crud.runJPQLQuery("select f.actualValuation from FunctionalUnit f where f.id = ?1", unit.getId()).get(0);
            assertEquals("Active", valuation.getState());
            // BigDecimal.valueOf turns the pushed long into the number compared with the stored
            // evaluation id, for example 5002 with 5002.
            assertEquals(0, BigDecimal.valueOf(evaluationId).compareTo(valuation.getEvaluationId()));
            assertNull(crud.find(EvaluationRequest.class, requestId));
        }
    }
}
