/*
 * Saves a model, an asset with CZK currency and saved subtype settings, and a
 * ModelingAssetRelation linking the two, with no change item for the asset. It then asks the asset
 * delete handler to remove the asset for an orphan collateral. The expected result is that the
 * call returns null, the relation row is deleted and the asset row remains.
 */
package cz.talberia.colmanejb.modeling.delete;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.delete.AssetDeleteElementHandler;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class AssetDeleteElementHandlerBeanTest {

    @Before
    public void setContext() {
        // Runs before each test, so the crud and lookup calls below have the system context set.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void assetWithoutChangeItemOnlyLeavesTheModel() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // A bare model is enough here; the asset reaches it only through the relation saved below.
        ModelingEntity model = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // The relation is the asset's only link to the model; no change item is created for the
        // asset.
        ModelingAssetRelation relation = new ModelingAssetRelation();
        relation.setCollateralAsset(asset);
        relation.setModelingEntity(model);
        relation = crud.save(relation, ContainerTestSupport.systemContext());
        AssetDeleteElementHandler handler = ContainerTestSupport.lookup("AssetDeleteElementHandlerBean", AssetDeleteElementHandler.class);

        // With no change item for the asset, the handler returns null.
        assertNull(handler.deleteAssetForOrphanCollateral(asset, model, ContainerTestSupport.systemContext()));

        // The relation is gone while the asset itself is still stored, so the asset only leaves
        // the model.
        assertNull(crud.find(ModelingAssetRelation.class, relation.getId()));
        assertNotNull(crud.find(CollateralAsset.class, asset.getId()));
    }
}
