/*
 * Checks that deleting an "added" collateral from a model removes its change items for that model
 * but keeps the collateral itself. The helper stores an asset, a collateral and a change item in
 * dependency order. The test then calls the collateral delete handler and queries the change-item
 * manager for the collateral and model.
 */
package cz.talberia.colmanejb.modeling.delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.delete.CollateralDeleteElementHandler;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralDeleteElementHandlerBeanTest {

    /**
     * Set in setUp after the context, so the helper can save with it.
     */
    private CrudManager crud;

    @Before
    public void setUp() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        crud = ContainerTestSupport.crud();
    }

    @After
    public void tearDown() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void addedCollateralLeavesTheModelButStays() throws Exception {
        ModelingEntity model = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        // An activated collateral linked to the model by an "added" change item, which is the case
        // under test.
        Collateral added = collateral("activated", model, "added");
        CollateralDeleteElementHandler handler = ContainerTestSupport.lookup("CollateralDeleteElementHandlerBean", CollateralDeleteElementHandler.class);

        // Runs under the context set in setUp.
        handler.deleteElement(added, model, ContainerTestSupport.systemContext());

        ChangeItemManager changeItems = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class);
        // The collateral stays in the store, while no change item links it to the model any more.
        assertNotNull(crud.find(Collateral.class, added.getId()));
        assertEquals(0, changeItems.getChangeItemByElementAndModel(added, model).size());
    }

    /**
     * Saves in order: subtype settings, then the asset that references them, then the collateral
     * that references the asset, then a change item of the given type that references the saved
     * collateral and the model. Each save needs the one before it.
     */
    private Collateral collateral(String state, ModelingEntity model, String changeType) {
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState(state);
        collateral.setSyndicatedLoan(false);
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        CollateralChangeItem item = new CollateralChangeItem();
        item.setChangeType(changeType);
        item.setCollateral(collateral);
        item.setModel(model);
        crud.save(item, ContainerTestSupport.systemContext());
        return collateral;
    }
}
