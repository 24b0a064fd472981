/*
 * Builds a bank account of a receivable asset and deletes it through the
 * "deleteBusinessEntityMethod" business method registered for ReceivableBankAccount, inside a JTA
 * transaction with the system context on the thread. An account with no blockage id must be gone
 * afterwards. One with a blockage id must make the delete fail with a ValidationException in its
 * cause chain and stay stored.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/** The bank account's delete operation, run as the WebDP framework dispatches it. */
public class ReceivableBankAccountBusinessMethodsTest {

    /**
     * Saves a receivable asset whose asset id is "RBA-" plus the number, then an account on it
     * with the given number and blockage id; the tests pass null for an account without a
     * reservation.
     */
    private static ReceivableBankAccount account(String number, String blockageId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        ReceivableAsset asset = new ReceivableAsset();
        asset.setAssetId("RBA-" + number);
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        ReceivableBankAccount account = new ReceivableBankAccount();
        account.setBankAccount(number);
        account.setBlockageID(blockageId);
        account.setReceiveable(asset);
        return crud.save(account, ContainerTestSupport.systemContext());
    }

    private static void delete(ReceivableBankAccount account) throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            // The entity is re-found by id inside the transaction, so the business method works on
            // an instance loaded there rather than on the copy the test holds.
            BusinessMethods.find(ReceivableBankAccount.class, "deleteBusinessEntityMethod")
                    .execute(ContainerTestSupport.crud().find(ReceivableBankAccount.class, account.getId()), ContainerTestSupport.systemContext());
            tx.commit();
        } finally {
            MethodExecutionContextTreadLocal.set(null);
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    @Test
    public void accountWithoutReservationIsDeleted() throws Exception {
        ReceivableBankAccount account = account("111222", null);
        delete(account);
        assertNull(ContainerTestSupport.crud().find(ReceivableBankAccount.class, account.getId()));
    }

    @Test
    public void reservationTheServiceDoesNotKnowStopsTheDelete() throws Exception {
        ReceivableBankAccount account = account("333444", "999999");
        try {
            delete(account);
            fail("the service's error must reach the caller");
        } catch (Exception e) {
            // The exception may come wrapped, so its causes are searched for the
            // ValidationException rather than its own type being checked.
            assertNotNull(ContainerTestSupport.causeOf(e, ValidationException.class));
        }
        // The rollback has kept the account stored.
        assertNotNull(ContainerTestSupport.crud().find(ReceivableBankAccount.class, account.getId()));
    }
}
