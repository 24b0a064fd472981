package cz.talberia.colmanejb.asset;

import java.math.BigDecimal;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/**
 * Test helper: a new asset as the UI's new-asset form creates it in a model of a new client with one loan: the seeded
 * subtype settings of the chosen collateral code, the model's new asset and collateral change items and the selected
 * loan, run through the asset's create transition on the caller's thread (sign in first).
 */
public final class NewAssetForm {

    private NewAssetForm() {
    }

    public static CollateralAsset create(String collateralCode, String currency) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person client = new Person();
        client.setCluid("NAF-" + System.nanoTime());
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(client, ContainerTestSupport.systemContext()));
        model.setState("CREATED");
        model = crud.save(model, ContainerTestSupport.systemContext());
        Loan loan = new Loan();
        loan.setLoanNumber(client.getCluid() + "-L");
        loan.setCurrency(currency);
        loan.setState("active");
        loan.setCurrentLimit(new BigDecimal("500000"));
        PartnerLoanRole debtor = new PartnerLoanRole();
        debtor.setPartner(model.getPartner());
        loan.setMainDebtor(debtor);

        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency(currency);
        asset.setCollateralTypeSettings(ContainerTestSupport.lookup("CollateralSubtypeSettingsManagerBean", CollateralSubtypeSettingsManager.class)
                .getCollateralSubtypeSettings(collateralCode, null, null, null, null).get(0));
        asset.setCurrentModeling(model);
        asset.setSelectedLoan(crud.save(loan, ContainerTestSupport.systemContext()));
        AssetChangeItem assetItem = new AssetChangeItem();
        assetItem.setModel(model);
        assetItem.setChangeType("added");
        asset.setNewlyCreatedAssetChangeItem(assetItem);
        CollateralChangeItem collateralItem = new CollateralChangeItem();
        collateralItem.setModel(model);
        collateralItem.setChangeType("added");
        asset.setNewlyCreatedCollateralChangeItem(collateralItem);

        return created(asset, "wdp/DefaultStateMachine");
    }

    /** The entity saved by its form: the machine's "create" transition, on the caller's thread; the stored entity comes back. */
    @SuppressWarnings("unchecked")
    public static <E extends BusinessEntityHolder<?>> E created(E entity, String stateMachine) throws Exception {
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance create = stateMachines.startTransition(entity, stateMachine, "create", tctx, false);
        return (E) stateMachines.finishTransition(create, tctx).getEntity();
    }
}
