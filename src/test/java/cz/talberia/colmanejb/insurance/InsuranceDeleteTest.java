/*
 * Checks what deleting an insurance removes and what it keeps. The first test links two insurances
 * to one asset and runs the "delete" transition on one of them, after which the asset must keep
 * only the other. The second test creates two passive INS1 insurances through the "create"
 * transition and adds a second monitoring to each. It deletes the first by the "delete" transition
 * and the second through InsuranceManager.deleteInsurances on its only asset. After each deletion,
 * the insurance, its monitorings and its company rows must all be gone.
 */
package cz.talberia.colmanejb.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The insurance's delete business method, run by the insurance state machine's "delete" transition. */
public class InsuranceDeleteTest {

    @Test
    public void deletedInsuranceLeavesItsAssetWithTheOtherInsurance() throws Exception {
        // The system context goes on the thread before any save or transition, so every call below
        // sees it.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        // The subtype settings are saved first, so the asset refers to a stored entity.
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        List<Insurance> insurances = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Insurance insurance = new Insurance();
            // These insurances are saved directly rather than through the create transition, so
            // the state that delete starts from is set by hand.
            insurance.setState("CREATED");
            insurances.add(crud.save(insurance, ContainerTestSupport.systemContext()));
            // The saved instance is added, so the asset links to the stored rows.
            asset.getInsurances().add(insurances.get(i));
        }
        // Saving the asset stores both links, and the reassignment gives the final query the
        // asset's id.
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        // Only the first insurance is deleted, and the second must stay on the asset.
        StateMachineTransitionInstance delete = stateMachines.startTransition(insurances.get(0), "cscollateral/InsuranceStateMachine", "delete", tctx, false);
        stateMachines.finishTransition(delete, tctx);

        assertNull(crud.find(Insurance.class, insurances.get(0).getId()));
        // subList(1, 2) holds just the second insurance, so the asset's remaining insurances must
        // equal exactly that one entity.
        assertEquals(insurances.subList(1, 2), crud.runJPQLQuery("select i from CollateralAsset a join a.insurances i where a.id = ?1", asset.getId()));
    }

    /** Insurances of company INS1: one deleted by the state machine, one by its last asset's deleteInsurances. */
    @Test
    public void deletedPassiveInsuranceTakesItsMonitoringsAndCompanyWithIt() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        // Case 0 deletes through the state machine and case 1 through the asset, and both end with
        // the same three checks.
        for (int i = 0; i < 2; i++) {
            Insurance insurance = new Insurance();
            insurance.setMonitoringType("P");
            // Company code INS1 makes create give the insurance one company row, which is checked
            // as a count of 1 below.
            insurance.getDynamicFieldMap().put("insuranceCompanyCB", "INS1");
            StateMachineTransitionInstance create = stateMachines.startTransition(insurance, "cscollateral/InsuranceStateMachine", "create", tctx, false);
            insurance = (Insurance) stateMachines.finishTransition(create, tctx).getEntity();
            // With the monitoring from create, this makes two, so the delete must remove more than
            // one monitoring.
            InsuranceMonitoring earlier = new InsuranceMonitoring();
            earlier.setInsurance(insurance);
            crud.save(earlier, ContainerTestSupport.systemContext());
            String monitorings = "select count(m) from InsuranceMonitoring m where m.insurance.id = ?1";
            String companies = "select count(c) from InsuranceCompany c where c.insurance.id = ?1";
            // These checks prove the rows exist, so the zero counts after the delete mean the rows
            // were removed and not that they were never made.
            assertEquals(2L, crud.runJPQLQuery(monitorings, insurance.getId()).get(0));
            assertEquals(1L, crud.runJPQLQuery(companies, insurance.getId()).get(0));

            if (i == 0) {
                // The insurance is reread, so the transition starts from the stored state that
                // create left behind.
                StateMachineTransitionInstance delete = stateMachines.startTransition(crud.find(Insurance.class, insurance.getId()),
                        "cscollateral/InsuranceStateMachine", "delete", tctx, false);
                stateMachines.finishTransition(delete, tctx);
            } else {
                // The asset is saved holding only this insurance, which makes it the insurance's
                // last asset.
                FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
                asset.getInsurances().add(insurance);
                Long assetId = crud.save(asset, ContainerTestSupport.systemContext()).getId();
                // deleteInsurances runs inside an explicit container transaction that is begun
                // here and committed after the call.
                TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
                tx.begin();
                try {
                    ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class)
                            .deleteInsurances(crud.find(CollateralAsset.class, assetId), ContainerTestSupport.systemContext());
                    tx.commit();
                } finally {
                    // Rollback happens only when the transaction is still open, for example after
                    // a throw before commit.
                    if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                        tx.rollback();
                    }
                }
            }

            // The checks after the delete pass only the id, so they query by value and do not use
            // the removed entity.
            assertNull(crud.find(Insurance.class, insurance.getId()));
            assertEquals(0L, crud.runJPQLQuery(monitorings, insurance.getId()).get(0));
            assertEquals(0L, crud.runJPQLQuery(companies, insurance.getId()).get(0));
        }
    }
}
