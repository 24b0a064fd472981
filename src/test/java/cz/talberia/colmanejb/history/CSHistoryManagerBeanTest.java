/*
 * Tests CSHistoryManager on revision dates and numbers, and on reading a collateral as it was at
 * each revision. The rule signs each test in as the named user. One test checks the current
 * revision date against the clock, and checks that the revision found for a date stays the same a
 * minute later. The other saves a collateral three times and reads each state back by the revision
 * in its history row.
 */
package cz.talberia.colmanejb.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colmanapi.history.CSHistoryManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CSHistoryManagerBeanTest {

    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    @Test
    public void currentRevisionIsStampedNowAndFoundByItsDate() throws Exception {
        CSHistoryManager bean = ContainerTestSupport.lookup("CSHistoryManagerBean", CSHistoryManager.class);
        // Taken before the call, so the revision date must fall between this moment and the time
        // read in the assertion.
        long before = System.currentTimeMillis();

        Date revisionDate = bean.getCurrentRevisionDate();

        assertTrue(revisionDate.getTime() >= before && revisionDate.getTime() <= System.currentTimeMillis());
        Long revision = bean.getRevisionNumberByDate(new Date());
        // 60000 ms is one minute ahead; getting the same number means no newer revision is found
        // for the later date.
        assertEquals(revision, bean.getRevisionNumberByDate(new Date(System.currentTimeMillis() + 60000)));
    }

    @Test
    public void aCollateralCreatedAndChangedTwiceIsReadAtEachRevisionOfItsHistory() throws Exception {
        CSHistoryManager bean = ContainerTestSupport.lookup("CSHistoryManagerBean", CSHistoryManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        collateral.setDescription("K2 zástava 1");
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        collateral.setDescription("K2 zástava 2");
        collateral = crud.save(collateral, ContainerTestSupport.systemContext(), true, false);
        collateral.setDescription("K2 zástava 3");
        collateral = crud.save(collateral, ContainerTestSupport.systemContext(), true, false);

        List<CollateralHistory> history = crud.runJPQLQuery(
                "select h from CollateralHistory h where h.entity.id = ? order by h.id", CollateralHistory.class, collateral.getId());
        assertEquals(3, history.size());
        // Row i holds the revision of save i + 1, so reading the collateral at that revision gives
        // "K2 zástava " + (i + 1).
        for (int i = 0; i < 3; i++) {
            Collateral atRevision = (Collateral) bean.getEntityByRevisionNumber(Collateral.class, collateral.getId(),
                    history.get(i).getCurrentRevision());
            assertEquals("K2 zástava " + (i + 1), atRevision.getDescription());
        }
        // Each change's previous revision is the current revision of the change before it.
        assertEquals(history.get(1).getCurrentRevision(), history.get(2).getPreviousRevision());
        assertEquals(history.get(2).getCurrentRevision(), bean.getMostRecentRevisionForEntity(collateral));
        // A collateral that was never saved has no revision, and null comes back.
        assertNull(bean.getMostRecentRevisionForEntity(new Collateral()));
    }
}
