/*
 * Runs sendNotifOnTermination on collaterals flagged as released by the user. It checks that each
 * reloaded collateral carries the "MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW" processing flag. An
 * end-of-day execution context is placed in the thread local for the whole loop. The system
 * context is restored in finally, so later tests on the same thread do not inherit the end-of-day
 * one.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

/** The termination notice of collaterals in the end-of-day run: a collateral released by the user goes to the release workflow. */
public class CollateralReleaseByUserTest {

    @Test
    public void collateralsReleasedByTheUserAreMarkedForTheReleaseWorkflow() throws Exception {
        // A context for the system user with the second argument true. It is used both for saving
        // and for the notification.
        CSMethodExecutionContext eod = new CSMethodExecutionContext(User.SYSTEM_USER, true);
        MethodExecutionContextTreadLocal.set(eod);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralManager bean = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        CSBatchManager batch = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class);
        try {
            // Two collaterals, "CRU-0" and "CRU-1", are each checked right after their own
            // notification.
            for (int i = 0; i < 2; i++) {
                Collateral collateral = new Collateral();
                collateral.setCollateralID("CRU-" + i);
                collateral.setReleaseOfCollateralByUser(Boolean.TRUE);
                collateral = crud.save(collateral, eod);

                bean.sendNotifOnTermination(collateral, eod);

                // The flag is checked on a fresh find, so it must have been stored, not only set
                // in memory.
                assertTrue(batch.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", crud.find(Collateral.class, collateral.getId())));
            }
        } finally {
            MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        }
    }
}
