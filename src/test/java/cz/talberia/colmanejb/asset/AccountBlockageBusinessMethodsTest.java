/*
 * Runs the deposit base value calculation the way the WebDP framework dispatches it. The operation
 * is found by class and name through BusinessMethods and executed on one blockage inside a JTA
 * transaction taken from the OpenEJB container, with the system context set on the thread-local.
 * The deposit has blockages of 100 and 50 in CREATED state, 30 in Active state, and one CREATED
 * with no claim value. Its base value must come out as 150.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** The blockage's "calculateDepositAssetBaseValue" operation, found and run as the WebDP framework dispatches it. */
public class AccountBlockageBusinessMethodsTest {

    @Test
    public void depositWithoutActiveCollateralIsWorthItsCreatedBlockages() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        DepositAsset deposit = new DepositAsset();
        deposit.setCurrency("CZK");
        deposit.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        deposit = crud.save(deposit, ContainerTestSupport.systemContext());
        AccountBlockage first = null;
        // Each row is a claim value and a state, and a null value leaves the claim value unset.
        for (String[] row : new String[][] {{"100", "CREATED"}, {"50", "CREATED"}, {"30", "Active"}, {null, "CREATED"}}) {
            AccountBlockage blockage = new AccountBlockage();
            blockage.setClaimValue(row[0] == null ? null : new BigDecimal(row[0]));
            blockage.setState(row[1]);
            blockage.setDeposit(deposit);
            blockage = crud.save(blockage, ContainerTestSupport.systemContext());
            // The first saved blockage, the CREATED one of 100, is the one the operation runs on.
            first = first == null ? blockage : first;
        }
        WebdpBusinessMethod<AccountBlockage, AccountBlockage> operation = BusinessMethods.find(AccountBlockage.class, "calculateDepositAssetBaseValue");
        // Set before the transaction and cleared in the finally block, whether the operation
        // succeeds or throws.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        // the framework runs an operation inside its own transaction
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            operation.execute(first, ContainerTestSupport.systemContext());
            tx.commit();
        } finally {
            MethodExecutionContextTreadLocal.set(null);
            // After a commit no transaction is left, so rollback runs only while one is still
            // associated, as when execute throws before the commit.
            if (tx.getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        // The deposit is read again after the commit. The expected 150 is 100 + 50, the two
        // CREATED blockages with a value, so the Active 30 and the CREATED one without a value add
        // nothing.
        assertEquals(0, new BigDecimal("150").compareTo(crud.find(DepositAsset.class, deposit.getId()).getBaseValue()));
    }
}
