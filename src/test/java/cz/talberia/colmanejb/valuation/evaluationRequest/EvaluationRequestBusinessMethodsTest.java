package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.valuation.NotMachingItem;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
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
        MethodExecutionContextTreadLocal.set(null);
    }

    private static FunctionalUnit unit(String assetId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setFunctionalUnit(unit);
        certificate.setOwnershipCertificateNumber("LV-T25");
        LotREAI item = new LotREAI();
        item.setRealEstateID(assetId + "-RE");
        item.setAsset(unit);
        item.setPropertyCertificate(crud.save(certificate, ContainerTestSupport.systemContext()));
        crud.save(item, ContainerTestSupport.systemContext());
        return unit;
    }

    @Test
    public void aRequestWithoutValuationResultsIsRefusedAndNoSelectedItemIsMoved() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = unit("T25-ER-1");
        FunctionalUnit other = unit("T25-ER-2");
        LotREAI moved = (LotREAI) crud.runJPQLQuery("select i from LotREAI i where i.realEstateID = 'T25-ER-2-RE'").get(0);
        EvaluationRequest request = new EvaluationRequest();
        request.setAssetId("T25-ER-1");
        request.setEvaluationId("5301");
        request.setFunctionalUnit(unit);
        request.setTempFunctionalUnit(crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext()));
        request.getCollateralAssetItems().add(moved);
        request = crud.save(request, ContainerTestSupport.systemContext());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

        tx.begin();
        try {
            crud.find(FunctionalUnit.class, other.getId());
            EvaluationRequest accepted = crud.find(EvaluationRequest.class, request.getId());
            NotMachingItem linkedElsewhere = new NotMachingItem();
            ContainerTestSupport.with(linkedElsewhere, "assetItem", crud.find(LotREAI.class, moved.getId()));
            ContainerTestSupport.with(linkedElsewhere, "checkedFunctionalUnit", crud.find(FunctionalUnit.class, unit.getId()));
            ContainerTestSupport.with(linkedElsewhere, "problem", NotMachingItem.ProblemType.REV_LINKED);
            accepted.getNonMatchingItems().add(linkedElsewhere);
            BusinessMethods.find(EvaluationRequest.class, "collateralActivationPostFunction").execute(accepted, ctx);
            fail("a request without SPZ result or supervision was accepted");
        } catch (BaseException e) {
            assertEquals("evaluationRequest is empty", e.getMessage());
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
        assertEquals("T25-ER-2", crud.runJPQLQuery("select i.asset.assetId from LotREAI i where i.id = ?1", moved.getId()).get(0));
        assertEquals(1, crud.runJPQLQuery("select r.id from EvaluationRequest r where r.id = ?1", request.getId()).size());
    }
}
