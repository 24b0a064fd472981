/*
 * Runs a DP01 deposit asset through account reservation. NewAssetForm creates the asset, and
 * activeCollateralOf stores its bank account and forces its collateral to "activated". Blockages
 * are added through their own state machine's create transition. Each blockage's
 * activateAccountBlockageIfRequired operation then runs inside a container JTA transaction.
 * serviceAnswer sends a no-op update to the reservation service wrapper to see whether the service
 * still knows a reservation. The second test uses an account the service does not know: the
 * operation must fail with a NOT_FOUND validation message, and the rollback must leave the
 * blockage unreserved.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountIdentification;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateAccountReservationRequest;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateRestraintDetails;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.collateral.CollateralTerminationTransitionTest;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/**
 * A deposit asset (DP01) as the UI's new-asset form creates it: its account blockages are reserved through the account
 * reservation service once its collateral is active, and released when the collateral terminates.
 */
public class DepositAssetKindTest {

    /**
     * Signs in the given user for each test; NewAssetForm runs its transitions on the caller's
     * thread and expects a signed-in user.
     */
    @Rule
    public final TestRule signIn = ContainerTestSupport.signedIn("JNovak");

    @Test
    public void blockagesOfAnActiveDepositAreReservedAndReleasedWhenItsCollateralTerminates() throws Exception {
        CollateralAsset created = NewAssetForm.create("DP01", "CZK");
        assertTrue(created instanceof DepositAsset);
        // compareTo is used because BigDecimal.equals also compares scale, so 0.1 and 0.10 would
        // not be equal.
        assertEquals(0, new BigDecimal("0.10").compareTo(created.getGivenHaircut()));
        Collateral collateral = activeCollateralOf(created, "2000145399");
        // Two blockages, with claim values 100000 and 50000; the method returns the stored
        // blockages of the deposit.
        List<AccountBlockage> blockages = blockages(created, "100000", "50000");

        for (AccountBlockage blockage : blockages) {
            // Each blockage is activated in its own transaction, committed before the next one
            // starts.
            inHostTransaction(blockage, "activateAccountBlockageIfRequired");
        }
        // Reads the blockages back from the database, so the state and blockage ID checked below
        // are the committed ones.
        List<AccountBlockage> reserved = stored(created);
        assertEquals(2, reserved.size());
        for (AccountBlockage blockage : reserved) {
            assertEquals("Active", blockage.getState());
            assertNotNull(blockage.getBlockageID());
            // An OK answer to a no-op update shows the service holds a reservation under this ID
            // on this account.
            assertEquals(CSServiceResult.OK, serviceAnswer(blockage.getBlockageID(), "2000145399"));
        }

        // the termination transition releases the asset (its post function releaseCollateralAsset)
        CollateralTerminationTransitionTest.terminated(collateral);

        for (AccountBlockage blockage : stored(created)) {
            assertEquals("Terminated", blockage.getState());
            // After termination the same no-op update is expected to answer ERR, showing the
            // reservation was released.
            assertEquals(CSServiceResult.ERR, serviceAnswer(blockage.getBlockageID(), "2000145399"));
        }
        assertEquals("released", ContainerTestSupport.crud().find(DepositAsset.class, created.getId()).getState());
    }

    @Test
    public void blockageOnAnAccountTheServiceDoesNotKnowStaysUnreservedWithTheServiceError() throws Exception {
        CollateralAsset created = NewAssetForm.create("DP01", "CZK");
        activeCollateralOf(created, "999888777");
        AccountBlockage blockage = blockages(created, "70000").get(0);

        try {
            inHostTransaction(blockage, "activateAccountBlockageIfRequired");
            // fail throws an AssertionError, which is an Error and so is not caught by the catch
            // below; the test fails if the reservation went through.
            fail("the reservation of an unknown account went through");
        } catch (Exception refused) {
            // The ValidationException that causeOf returns for the refusal must carry the
            // service's NOT_FOUND message as its first result.
            assertEquals("cscollateral/AccountReservationService/NOT_FOUND", ContainerTestSupport.causeOf(refused, ValidationException.class)
                    .getValidationResults().get(0).getValidationMessageUnivId());
        }
        AccountBlockage stored = stored(created).get(0);
        // The failed operation's transaction was rolled back, so the blockage keeps its CREATED
        // state and gets no blockage ID.
        assertEquals("CREATED", stored.getState());
        assertNull(stored.getBlockageID());
    }

    /**
     * Stores the bank code, prefix "19" and the given account on the deposit. serviceAnswer
     * queries with the same prefix, so the two must match. It then takes the first collateral of
     * the asset and sets it to "activated" directly; get(0) throws if the asset has none.
     */
    private static Collateral activeCollateralOf(CollateralAsset created, String account) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        DepositAsset deposit = crud.find(DepositAsset.class, created.getId());
        deposit.setBankCode("0800");
        deposit.setBankAccountPrefix("19");
        deposit.setBankAccount(account);
        crud.save(deposit, ContainerTestSupport.systemContext());
        // the model's activation (which asks for a connected loan and documents) leaves the collateral activated
        Collateral collateral = crud.runJPQLQuery("select c from Collateral c where c.collateralAsset.id = ?1", Collateral.class,
                deposit.getId()).get(0);
        collateral.setState("activated");
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }

    /** The blockages as the deposit's screen adds them, through the blockage's own create transition. */
    private static List<AccountBlockage> blockages(CollateralAsset deposit, String... claims) throws Exception {
        for (String claim : claims) {
            AccountBlockage blockage = new AccountBlockage();
            // The deposit is reloaded for each blockage, so every blockage refers to the stored
            // entity.
            blockage.setDeposit(ContainerTestSupport.crud().find(DepositAsset.class, deposit.getId()));
            blockage.setClaimValue(new BigDecimal(claim));
            NewAssetForm.created(blockage, "cscollateral/AccountBlockageStateMachine");
        }
        // Returns every stored blockage of the deposit, including any created earlier, not only
        // those added by this call.
        return stored(deposit);
    }

    private static List<AccountBlockage> stored(CollateralAsset deposit) throws Exception {
        // Ordered by ascending id, so repeated reads list the blockages in the same order.
        return ContainerTestSupport.crud().runJPQLQuery("select b from AccountBlockage b where b.deposit.id = ?1 order by b.id",
                AccountBlockage.class, deposit.getId());
    }

    /** Runs the blockage's operation as the WebDP framework dispatches it, inside the host's transaction. */
    private static void inHostTransaction(AccountBlockage blockage, String operation) throws Exception {
        // Takes the JTA transaction manager of the embedded OpenEJB container, so the operation
        // runs inside a transaction started and ended here.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            BusinessMethods.<AccountBlockage, AccountBlockage>find(AccountBlockage.class, operation)
                    .execute(ContainerTestSupport.crud().find(AccountBlockage.class, blockage.getId()), MethodExecutionContextTreadLocal.get());
            tx.commit();
        } finally {
            // After a successful commit no transaction is associated and nothing is rolled back.
            // If execute throws, the transaction is still open and is rolled back, which undoes
            // the failed reservation attempt.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    /** What the account reservation service answers to an update of the reservation that changes nothing. */
    private static CSServiceResult serviceAnswer(String reference, String account) throws Exception {
        // The request carries only the account and the reservation reference, with empty restraint
        // details, so it asks for no change.
        UpdateAccountReservationRequest request = new UpdateAccountReservationRequest();
        request.setAccountIdentification(new AccountIdentification());
        request.getAccountIdentification().setAccountPrefix("19");
        request.getAccountIdentification().setAccountNumber(account);
        request.setReservationDetails(new UpdateRestraintDetails());
        request.getReservationDetails().setReservationReferenceNumber(reference);
        // Only the result code of the answer's status is returned.
        return new AccountReservationServiceWrapper().updateAccountReservation(request).getStatus().getResult();
    }
}
