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
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState("approved");
        collateral.setSyndicatedLoan(false);
        collateral.setSyndicateCSPercentage(new BigDecimal("0.4"));
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(asset, ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        Person partner = new Person();
        partner.setCluid("CBM-CLUID-1");
        partner = crud.save(partner, ContainerTestSupport.systemContext());
        for (int i = 0; i < 2; i++) {
            CollateralProvider provider = new CollateralProvider();
            provider.setPartner(partner);
            ContainerTestSupport.with(provider, "collateral", collateral);
            crud.save(provider, ContainerTestSupport.systemContext());
        }
        Collateral input = crud.find(Collateral.class, collateral.getId());
        input.setEnableTermination(false);
        input.setEnableTransition(false);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        StateMachineTransitionInstance save = stateMachines.startTransition(input, "cscollateral/CollateralStateMachine", "approved-to-approved", tctx, false);
        stateMachines.finishTransition(save, tctx);

        assertEquals(0, BigDecimal.ONE.compareTo(crud.find(Collateral.class, collateral.getId()).getSyndicateCSPercentage()));
        assertEquals(1, ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class)
                .getCollateralProvidersByCollateral(collateral.getId()).size());
    }
}
