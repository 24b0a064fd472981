/*
 * Runs a loan-collateral link through the default state machine's "create" and "delete"
 * transitions as the system user. The link is built in memory over a saved loan and a saved
 * collateral that sits on a saved asset. Create must store the link with an allocation cluster,
 * and delete must remove the stored row.
 */
package cz.talberia.colmanejb.link;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The link's save and delete business methods, run by the default state machine's transitions. */
public class LoanCollateralLinkBusinessMethodsTest {

    @Test
    public void createdLinkJoinsAClusterAndTheDeleteTransitionRemovesIt() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        // The collateral is given a saved asset before it is saved itself.
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        ContainerTestSupport.with(link, "loan", loan);
        ContainerTestSupport.with(link, "collateral", collateral);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        // The link is passed unsaved, and the entity returned by finishTransition supplies the id
        // used afterwards.
        StateMachineTransitionInstance create = stateMachines.startTransition(link, "wdp/DefaultStateMachine", "create", tctx, false);
        LoanCollateralLink created = (LoanCollateralLink) stateMachines.finishTransition(create, tctx).getEntity();

        // The cluster is checked on a fresh read, so it must have been persisted and not only set
        // in memory.
        assertNotNull(crud.find(LoanCollateralLink.class, created.getId()).getAllocationCluster());

        // Delete starts from the link reread from the database rather than from the entity that
        // create returned.
        StateMachineTransitionInstance delete = stateMachines.startTransition(crud.find(LoanCollateralLink.class, created.getId()),
                "wdp/DefaultStateMachine", "delete", tctx, false);
        stateMachines.finishTransition(delete, tctx);

        assertNull(crud.find(LoanCollateralLink.class, created.getId()));
    }
}
