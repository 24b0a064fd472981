/*
 * Runs asset business methods through BusinessMethods.find(...).execute inside transactions the
 * test opens on the container's TransactionManager. It then checks the stored result or the
 * validation error thrown. When execute throws, commit is skipped and the transaction stays open
 * until endTransaction rolls it back after the test. The two reservation tests build a receivable
 * asset with an activated collateral and a reserved account, and expect the reservation service's
 * NOT_FOUND result once the account leaves the asset.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/**
 * The asset's save and account-restraint operations as the WebDP host runs them in its transaction (both read the
 * stored asset and its accounts through entity managers of their own), and its "validateAssetTypeChange" operation,
 * run in the UI's transaction after the sign-in.
 */
public class CollateralAssetBusinessMethodsTest {

    /**
     * Message ID of the warning validateAssetTypeChange raises. Once the warning is accepted on
     * the context, the type change goes ahead.
     */
    private static final String WARNING = "cscollateral/CollateralAsset/ChangeTypeIncompatibleItems";

    private final CrudManager crud;
    private final TransactionManager tx;

    /**
     * JUnit builds a new instance per test, so each test gets these fields fresh.
     */
    public CollateralAssetBusinessMethodsTest() throws Exception {
        crud = ContainerTestSupport.crud();
        tx = SystemInstance.get().getComponent(TransactionManager.class);
    }

    @After
    public void endTransaction() throws Exception {
        MethodExecutionContextTreadLocal.set(null);
        if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
            tx.rollback();
        }
    }

    /**
     * Saves the asset with its ID, CZK and freshly saved empty settings, and returns the stored
     * copy the tests use.
     */
    private <A extends CollateralAsset> A asset(A asset, String assetId) {
        asset.setAssetId(assetId);
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        return crud.save(asset, ContainerTestSupport.systemContext());
    }

    /** A receivable asset of the bank with an activated collateral and an account reserved under a reservation the service does not know. */
    private ReceivableBankAccount reservedAccountOfAnActiveReceivable(String assetId) {
        ReceivableAsset asset = new ReceivableAsset();
        asset.setBankCode("0800");
        asset = asset(asset, assetId);
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(asset);
        collateral.setState("activated");
        crud.save(collateral, ContainerTestSupport.systemContext());
        ReceivableBankAccount account = new ReceivableBankAccount();
        account.setBankAccount(assetId + "-1");
        account.setBlockageID("999999");
        account.setReceiveable(asset);
        return crud.save(account, ContainerTestSupport.systemContext());
    }

    /**
     * The caller must have begun the transaction. The context is set on the thread before the
     * method runs, and commit happens only if execute returns.
     */
    private Object run(Class<?> type, String method, Object entity, MethodExecutionContext ctx) throws Exception {
        MethodExecutionContextTreadLocal.set(ctx);
        Object result = BusinessMethods.find(type, method).execute(entity, ctx);
        tx.commit();
        return result;
    }

    /**
     * The ValidationException is searched for among the causes of what was thrown, and its first
     * result must carry the NOT_FOUND message.
     */
    private static void assertRefusedByTheReservationService(Exception thrown) {
        assertEquals("cscollateral/AccountReservationService/NOT_FOUND",
                ContainerTestSupport.causeOf(thrown, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId());
    }

    @Test
    public void savedAssetKeepsItsChanges() throws Exception {
        CollateralAsset asset = asset(new CollateralAsset(), "T17-CA-1");
        tx.begin();
        // Loaded inside the open transaction, so the change below is made on a managed entity.
        CollateralAsset loaded = crud.find(CollateralAsset.class, asset.getId());
        loaded.setAssetId("T17-CA-1B");

        run(CollateralAsset.class, "saveBusinessEntityMethod", loaded, ContainerTestSupport.systemContext());

        // The new ID is read back after the commit in run, which shows the save stored it.
        assertEquals("T17-CA-1B", crud.find(CollateralAsset.class, asset.getId()).getAssetId());
    }

    @Test
    public void accountRemovedInTheSaveHasItsReservationEndedFirst() throws Exception {
        ReceivableBankAccount account = reservedAccountOfAnActiveReceivable("T17-CA-2");
        AssociationModificationInfo removal = new AssociationModificationInfo();
        // The descriptor names the bankAccounts association of the owner entity: the registered ID
        // of ReceivableAsset plus /bankAccounts.
        removal.setAssociationFieldDescriptorOfOwnerEntity(ContainerTestSupport.lookup("BusinessEntityManagerBean", BusinessEntityManager.class)
                .getBusinessEntity(ReceivableAsset.class).getId() + "/bankAccounts");
        removal.getRemovedEntityIds().add(account.getId());
        TransitionExecutionContext transition = new TransitionExecutionContext(User.SYSTEM_USER);
        transition.getAssociationModificationInfo().add(removal);
        MethodExecutionContext ctx = ContainerTestSupport.systemContext();
        // The removal reaches the save method on the transition context carried by ctx.
        ctx.setTransitionExecutionContext(transition);
        tx.begin();
        try {
            run(ReceivableAsset.class, "saveBusinessEntityMethod", crud.find(ReceivableAsset.class, account.getReceiveable().getId()), ctx);
            // Reaching this line means the save finished without ending the reservation.
            fail("the account's reservation was not ended");
        } catch (Exception thrown) {
            assertRefusedByTheReservationService(thrown);
        }
    }

    @Test
    public void accountRestraintsEndTheReservationOfAnAccountTakenOffTheAsset() throws Exception {
        ReceivableBankAccount account = reservedAccountOfAnActiveReceivable("T17-CA-3");
        tx.begin();
        ReceivableAsset asset = crud.find(ReceivableAsset.class, account.getReceiveable().getId());
        // The account is only taken out of the loaded collection, not deleted, so
        // updateAccountRestraints has to find the difference against the stored accounts.
        asset.getBankAccounts().removeIf(each -> each.getId().equals(account.getId()));
        try {
            run(ReceivableAsset.class, "updateAccountRestraints", asset, ContainerTestSupport.systemContext());
            fail("the account's reservation was not ended");
        } catch (Exception thrown) {
            assertRefusedByTheReservationService(thrown);
        }
    }

    /**
     * Runs validateAssetTypeChange on a freshly loaded movable asset in a transaction of its own.
     * It commits on success and rolls back if the method throws, so each call starts from stored
     * state.
     */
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
        // Signs in through the application's login handler, so the context below carries that
        // user's ID rather than the system user's.
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setCollateralCode("MV01");
        // The settings expect MeanOfTransport items, while the two items below are
        // MovableAssetItems, which makes them items of another type.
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
            // Without the accepted warning, the call must throw it and leave both items stored.
            validateTypeChange(asset.getId(), ctx);
            fail("items of another type were dropped without asking");
        } catch (ValidationException e) {
            assertEquals(WARNING, e.getValidationResults().get(0).getValidationMessageUnivId());
        }
        assertEquals(2L, ((Number) crud.runJPQLQuery("select count(i) from CollateralAssetItem i where i.asset.id = ?1", asset.getId()).get(0)).longValue());

        // Accepting the warning on the same context lets the second call go ahead.
        ctx.addAcceptedWarning(WARNING);
        validateTypeChange(asset.getId(), ctx);

        // Now both items are deleted and the base value of 300000 has dropped to zero.
        assertEquals(0L, ((Number) crud.runJPQLQuery("select count(i) from CollateralAssetItem i where i.asset.id = ?1", asset.getId()).get(0)).longValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(crud.find(MovableAsset.class, asset.getId()).getBaseValue()));
    }
}
