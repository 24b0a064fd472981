/*
 * Runs the pledger's delete and save business methods, each in its own transaction from the
 * container's transaction manager. Both must be refused with a validation message id: deleting the
 * only pledger of an item, and saving a share with a zero denominator. After each refusal the
 * pledger is read again to show the stored data is unchanged.
 */
package cz.talberia.colmanejb.partnerrole.realestatepledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/** The pledger's save and delete operations, run as the WebDP framework dispatches them. */
public class RealEstatePledgerBusinessMethodsTest {

    /** Saving asset items writes their history, which reads the caller's context as the request thread carries it. */
    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Looks the method up by key for RealEstatePledger, runs it with the system context and
     * commits. If anything throws, the finally block rolls back the transaction still open, so a
     * refused operation leaves no open transaction behind.
     */
    private static void run(String methodKey, RealEstatePledger pledger) throws Exception {
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            BusinessMethods.find(RealEstatePledger.class, methodKey).execute(pledger, ContainerTestSupport.systemContext());
            tx.commit();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    /**
     * Returns the message id of the first validation result of the ValidationException found among
     * the causes of what run throws. Searching by type down the causes also finds one that arrives
     * wrapped. If run succeeds, fail throws, so the null return is never reached.
     */
    private static String refusal(String methodKey, RealEstatePledger pledger) throws Exception {
        try {
            run(methodKey, pledger);
        } catch (Exception e) {
            return ContainerTestSupport.causeOf(e, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId();
        }
        fail("the operation must be refused");
        return null;
    }

    @Test
    public void theLastPledgerIsNotDeletedAndABrokenShareIsNotSaved() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        RealEstatePledger pledger = new RealEstatePledger();
        // 1/1 is a whole share, and this pledger is the only one on its item.
        pledger.setPledgeShare("1/1");
        pledger.setRealEstateAssetItem(crud.save(new LotREAI(), ContainerTestSupport.systemContext()));
        pledger = crud.save(pledger, ContainerTestSupport.systemContext());

        assertEquals("cscollateral/pledgerDeleteErrMsg", refusal("deleteBusinessEntityMethod", crud.find(RealEstatePledger.class, pledger.getId())));
        // Still stored after the refused delete.
        assertNotNull(crud.find(RealEstatePledger.class, pledger.getId()));

        // Found anew, so the change below is made on a fresh instance, not on the one the refused
        // delete was given.
        RealEstatePledger changed = crud.find(RealEstatePledger.class, pledger.getId());
        // A denominator of zero gives no valid fraction.
        changed.setPledgeShare("1/0");
        assertEquals("cscollateral/invalidFractionErrMsg", refusal("saveBusinessEntityMethod", changed));
        // The stored share is still 1/1, so the refused save wrote nothing.
        assertEquals("1/1", crud.find(RealEstatePledger.class, pledger.getId()).getPledgeShare());
    }
}
