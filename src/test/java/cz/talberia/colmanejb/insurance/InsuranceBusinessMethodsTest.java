/*
 * Exercises the insurance's save path through the insurance state machine and the
 * Replace_Insurance business method. The helper created runs the "create" transition as the system
 * user and returns the entity the transition finishes with, and both tests build on it. The
 * replace test also signs a user in and puts that user's execution context on the thread. It runs
 * the business method inside a container transaction, then uses JPQL to count the assets,
 * monitorings and company rows of the copy.
 */
package cz.talberia.colmanejb.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The insurance's save business method, run by its state machine's "create" transition, and its operations. */
public class InsuranceBusinessMethodsTest {

    /**
     * Builds an insurance with monitoring type "P" and, when companyCode is non-null, puts the
     * code into the dynamic field "insuranceCompanyCB". It then starts and finishes the "create"
     * transition. The result is the entity handed back by finishTransition, not the unsaved
     * argument. The contract number may be null, as in the first test.
     */
    private static Insurance created(String contract, String companyCode) throws Exception {
        Insurance insurance = new Insurance();
        insurance.setInsuranceContractNumber(contract);
        insurance.setMonitoringType("P");
        // A null company code leaves the dynamic field unset, so no company choice reaches the
        // create transition.
        if (companyCode != null) {
            insurance.getDynamicFieldMap().put("insuranceCompanyCB", companyCode);
        }
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance create = stateMachines.startTransition(insurance, "cscollateral/InsuranceStateMachine", "create", tctx, false);
        // The cast relies on the insurance state machine finishing with an Insurance entity.
        return (Insurance) stateMachines.finishTransition(create, tctx).getEntity();
    }

    @Test
    public void newPassivelyMonitoredInsuranceGetsAnAdequateActualMonitoring() throws Exception {
        // Both arguments are null, so the only set field is the passive monitoring type from
        // created.
        Insurance created = created(null, null);

        InsuranceMonitoring monitoring = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class).getActualInsuranceMonitoring(created);
        assertNotNull(monitoring);
        assertEquals(Boolean.TRUE, monitoring.getAdequacy());
        // The insurance is reread from the database, so the stored adequacy is checked rather than
        // the in-memory value.
        assertEquals(Boolean.TRUE, ContainerTestSupport.crud().find(Insurance.class, created.getId()).getAdequacy());
    }

    /** Replace_Insurance of an INS1 insurance on two assets and of an OTH one: the copy is stored with the monitorings and takes the assets. */
    @Test
    public void replacedInsurancesCopyIsStoredWithTheMonitoringsAndLinkedToTheAssets() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // the UI's calls: after the sign-in, with the signed-in user's context on the thread
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        MethodExecutionContextTreadLocal.set(ctx);
        // Each row holds the contract number, the company code, the number of assets to link, and
        // the expected InsuranceCompany rows on the copy. INS1 with two assets expects one company
        // row, and OTH with one asset expects none.
        String[][] cases = {{"R36-INS1", "INS1", "2", "1"}, {"R36-OTH", "OTH", "1", "0"}};
        try {
            for (String[] c : cases) {
                Insurance insurance = created(c[0], c[1]);
                // This earlier monitoring is saved before the replace. Together with the one that
                // create gives a passive insurance, the copy is expected to carry two.
                InsuranceMonitoring earlier = new InsuranceMonitoring();
                earlier.setInsurance(insurance);
                crud.save(earlier, ctx);
                for (int i = 0; i < Integer.parseInt(c[2]); i++) {
                    FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
                    asset.setCurrency("CZK");
                    // Each asset gets its own freshly saved subtype settings, so it refers to a
                    // stored entity when it is saved.
                    asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ctx));
                    asset.getInsurances().add(insurance);
                    crud.save(asset, ctx);
                }
                // in the host's transaction, the form's state before save in the context
                ctx.setTransitionExecutionContext(new TransitionExecutionContext(ctx.getUserId()));
                // The entity before save is read from the database, so it reflects the stored
                // insurance rather than the form that is changed inside the transaction.
                ctx.getTransitionExecutionContext().setEntityBeforeSave(crud.find(Insurance.class, insurance.getId()));
                // The business method runs in this JTA transaction from the container, which is
                // committed right after execute returns.
                TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
                tx.begin();
                try {
                    Insurance form = crud.find(Insurance.class, insurance.getId());
                    form.getDynamicFieldMap().put("insuranceCompanyCB", c[1]);
                    BusinessMethods.find(Insurance.class, "Replace_Insurance").execute(form, ctx);
                    tx.commit();
                } finally {
                    // If execute or commit throws, the transaction can still be open, and rolling
                    // it back keeps the next case from inheriting it. After a successful commit
                    // the status is NO_TRANSACTION, so nothing is rolled back.
                    if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                        tx.rollback();
                    }
                }

                // The copy is found as the other insurance with the same contract number. The
                // original keeps its id, so exactly one other row must exist.
                List<Object> copies = crud.runJPQLQuery("select i.id from Insurance i where i.insuranceContractNumber = ?1 and i.id <> ?2", c[0], insurance.getId());
                assertEquals(1, copies.size());
                // The copy must hold every asset of the original: two for INS1 and one for OTH.
                assertEquals(Long.valueOf(c[2]), crud.runJPQLQuery("select count(a) from CollateralAsset a join a.insurances i where i.id = ?1", copies.get(0)).get(0));
                assertEquals(2L, crud.runJPQLQuery("select count(m) from InsuranceMonitoring m where m.insurance.id = ?1", copies.get(0)).get(0));
                assertEquals(Long.valueOf(c[3]), crud.runJPQLQuery("select count(c) from InsuranceCompany c where c.insurance.id = ?1", copies.get(0)).get(0));
            }
        } finally {
            // Clearing the thread-local in finally stops the signed-in context leaking into later
            // tests on the same thread, even when an assertion fails.
            MethodExecutionContextTreadLocal.set(null);
        }
    }
}
