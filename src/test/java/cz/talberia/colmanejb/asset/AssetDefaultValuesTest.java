/*
 * Checks that assetDefaultValues on the CollateralAssetManagerBean gives a receivable asset and a
 * movable asset each an owner row pointing at the partner of the model they join. A person and a
 * CREATED model are saved first. The bean is then called once per asset type, and the owner rows
 * are read back with JPQL by asset ID.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

/** The default owners of new assets registered into a model, as registerCollaterals creates them. */
public class AssetDefaultValuesTest {

    @Test
    public void newAssetsOfAModelAreStoredWithTheModelOwnerAsTheirOwner() throws Exception {
        // The thread-local execution context is set to the system context before any bean call,
        // and this test does not clear it.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid("ADV-CLUID-" + System.nanoTime());
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setState("CREATED");
        model = crud.save(model, ContainerTestSupport.systemContext());
        CollateralAssetManager bean = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class);
        ReceivableAsset receivable = new ReceivableAsset();
        // The IDs carry nanoTime because the owner queries select by assetId and read only the
        // first row, so a row left by an earlier run must not match.
        receivable.setAssetId("ADV-REC-" + System.nanoTime());
        MovableAsset movable = new MovableAsset();
        movable.setAssetId("ADV-MOV-" + System.nanoTime());

        bean.assetDefaultValues(receivable, model, ContainerTestSupport.systemContext());
        bean.assetDefaultValues(movable, model, ContainerTestSupport.systemContext());

        assertEquals(model.getPartner().getId(), crud.runJPQLQuery(
                "select o.partner.id from ReceivableOwner o where o.receivableAsset.assetId = ?1", receivable.getAssetId()).get(0));
        assertEquals(model.getPartner().getId(), crud.runJPQLQuery(
                "select o.partner.id from MovableOwner o where o.movableAsset.assetId = ?1", movable.getAssetId()).get(0));
    }
}
