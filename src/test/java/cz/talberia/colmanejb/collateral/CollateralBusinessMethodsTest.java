/*
 * Saves a collateral the way the UI does, by running the "approved-to-approved" transition of
 * "cscollateral/CollateralStateMachine", and checks what that save changes. The static helpers are
 * shared with other tests in the package. onAFinancialGuarantee stores a non-syndicated collateral
 * on a financial guarantee asset of the first FG01 settings. saved reloads it, clears both enable
 * flags and runs the transition as the given user. The test here checks that a syndicate
 * percentage of 0.4 becomes one, and that two providers of the same partner collapse into one.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The collateral's save business method, run by its state machine's "approved-to-approved" transition. */
public class CollateralBusinessMethodsTest {

    @Test
    public void savingANonSyndicatedCollateralTakesTheWholeShareAndDropsDuplicateProviders() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = onAFinancialGuarantee("approved");
        // A partial share that the save is expected to replace with the whole share.
        collateral.setSyndicateCSPercentage(new BigDecimal("0.4"));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        Person partner = new Person();
        partner.setCluid("CBM-CLUID-1");
        partner = crud.save(partner, ContainerTestSupport.systemContext());
        // Two providers for the same partner, both linked to the collateral, form the duplicate
        // the save should drop.
        for (int i = 0; i < 2; i++) {
            CollateralProvider provider = new CollateralProvider();
            provider.setPartner(partner);
            ContainerTestSupport.with(provider, "collateral", collateral);
            crud.save(provider, ContainerTestSupport.systemContext());
        }

        saved(collateral, User.SYSTEM_USER);

        // compareTo is used rather than equals, because BigDecimal.equals also compares scale, so
        // 1 and 1.00 would differ.
        assertEquals(0, BigDecimal.ONE.compareTo(crud.find(Collateral.class, collateral.getId()).getSyndicateCSPercentage()));
        assertEquals(1, ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class)
                .getCollateralProvidersByCollateral(collateral.getId()).size());
    }

    /** A stored, non-syndicated collateral in the state, on a financial guarantee of the seeded FG01 kind. */
    static Collateral onAFinancialGuarantee(String state) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        // Takes the first FG01 settings ordered by id; get(0) throws IndexOutOfBoundsException if
        // none are stored.
        asset.setCollateralTypeSettings((CollateralSubtypeSettings) crud.runJPQLQuery(
                "from CollateralSubtypeSettings s where s.collateralCode = ?1 order by s.id", "FG01").get(0));
        Collateral collateral = new Collateral();
        collateral.setState(state);
        // Not syndicated, which is the condition under which the save sets the full share.
        collateral.setSyndicatedLoan(false);
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(asset, ContainerTestSupport.systemContext()));
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }

    /** The stored collateral, as the UI sends it, saved by the user through its "approved-to-approved" transition. */
    static void saved(Collateral collateral, Long userId) throws Exception {
        // A fresh read from the database, so the transition gets the stored state rather than the
        // caller's possibly edited instance.
        Collateral input = ContainerTestSupport.crud().find(Collateral.class, collateral.getId());
        // Both enable flags are false for a plain save, whereas the termination path sets
        // enableTermination to true.
        input.setEnableTermination(false);
        input.setEnableTransition(false);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(userId);
        // The same context is used for starting and finishing, so both steps run as the given
        // user.
        StateMachineTransitionInstance save = stateMachines.startTransition(input, "cscollateral/CollateralStateMachine", "approved-to-approved", tctx, false);
        stateMachines.finishTransition(save, tctx);
    }
}
