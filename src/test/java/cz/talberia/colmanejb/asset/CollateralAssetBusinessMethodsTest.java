package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/** The asset's "validateAssetTypeChange" operation, run in the UI's transaction after the sign-in. */
public class CollateralAssetBusinessMethodsTest {

    private static final String WARNING = "cscollateral/CollateralAsset/ChangeTypeIncompatibleItems";

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    private static void validateTypeChange(Long assetId, MethodExecutionContext ctx) throws Exception {
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            BusinessMethods.find(MovableAsset.class, "validateAssetTypeChange").execute(ContainerTestSupport.crud().find(MovableAsset.class, assetId), ctx);
            tx.commit();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    @Test
    public void itemsOfAnotherTypeAreRemovedWithTheBaseValueOnceTheUserAcceptsTheWarning() throws Exception {
        ContainerTestSupport.context();
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setCollateralCode("MV01");
        settings.setAssetItemType("cscollateral/MeanOfTransport");
        MovableAsset asset = new MovableAsset();
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        asset.setBaseValue(new BigDecimal("300000"));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        for (int i = 0; i < 2; i++) {
            MovableAssetItem item = new MovableAssetItem();
            item.setAsset(asset);
            item.setBusinessEntityDescriptorId("cscollateral/MovableAssetItem");
            crud.save(item, ContainerTestSupport.systemContext());
        }
        MethodExecutionContext ctx = new MethodExecutionContext(user.getId());

        try {
            validateTypeChange(asset.getId(), ctx);
            fail("items of another type were dropped without asking");
        } catch (ValidationException e) {
            assertEquals(WARNING, e.getValidationResults().get(0).getValidationMessageUnivId());
        }
        assertEquals(2L, ((Number) crud.runJPQLQuery("select count(i) from CollateralAssetItem i where i.asset.id = ?1", asset.getId()).get(0)).longValue());

        ctx.addAcceptedWarning(WARNING);
        validateTypeChange(asset.getId(), ctx);

        assertEquals(0L, ((Number) crud.runJPQLQuery("select count(i) from CollateralAssetItem i where i.asset.id = ?1", asset.getId()).get(0)).longValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(crud.find(MovableAsset.class, asset.getId()).getBaseValue()));
    }
}
