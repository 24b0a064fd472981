/*
 * Runs the watchdog batch's functional-unit matching of real estate matching groups against stored
 * units and checks the match rows it writes. The helpers save units that hold real estate ids, and
 * groups whose single lot carries one real estate id and an optional processing flag. They then
 * run the batch step twice and read the matches back per group through a JPQL query. All saves go
 * through one container CrudManager under the system context, and the thread-local execution
 * context must be set before the units are saved.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogLot;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.batch.BatchFeedSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The functional-unit matching of the watchdog's real estate matching groups (cms_watchdog.fu_matching). */
public class RealEstateMatchingGroupFuMatchingTest {

    /**
     * Container CrudManager obtained once per test instance; it persists the fixtures and reads
     * the results.
     */
    private final CrudManager crud;

    public RealEstateMatchingGroupFuMatchingTest() throws Exception {
        crud = ContainerTestSupport.crud();
    }

    @After
    public void clearMdc() {
        // The logging MDC is bound to the thread, so a batch log id left in it would carry over
        // into later tests that run on the same thread.
        MDC.remove("batchExecutionLogID");
    }

    /**
     * Saves the unit first so that each asset item can point at a persisted unit; with no ids
     * given the unit holds no real estate.
     */
    private FunctionalUnit unit(String... realEstateIds) throws Exception {
        FunctionalUnit unit = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        for (String realEstateId : realEstateIds) {
            RealEstateAssetItem item = new RealEstateAssetItem();
            item.setAsset(unit);
            item.setRealEstateID(realEstateId);
            crud.save(item, ContainerTestSupport.systemContext());
        }
        return unit;
    }

    /**
     * The group is saved before the lot so that the lot can refer to it; state CREATED and a null
     * flag string make the group a candidate for matching.
     */
    private WatchdogRealEstateMatchingGroup group(String realEstateId, String processingFlags) throws Exception {
        WatchdogRealEstateMatchingGroup group = new WatchdogRealEstateMatchingGroup();
        group.setState("CREATED");
        group.setProcessingFlags(processingFlags);
        group = crud.save(group, ContainerTestSupport.systemContext());
        WatchdogLot lot = new WatchdogLot();
        lot.setRealEstateID(realEstateId);
        lot.setRealEstateGroup(group);
        crud.save(lot, ContainerTestSupport.systemContext());
        return group;
    }

    private List<FunctionalUnitMatch> matches(WatchdogRealEstateMatchingGroup group) {
        // JOIN FETCH loads the real estates together with each match so the assertions can walk
        // them after the query; ordering by unit id gives the multi-unit case a fixed order.
        return crud.runJPQLQuery("SELECT m FROM FunctionalUnitMatch m JOIN FETCH m.realEstates WHERE m.realEstateGroup.id = ?"
                + " ORDER BY m.functionalUnit.id", FunctionalUnitMatch.class, group.getId());
    }

    @Test
    public void groupsAreMatchedWithTheUnitsHoldingTheirRealEstatesOnceAndProcessedGroupsAreLeftAlone() throws Exception {
        WatchdogBatchManager bean = ContainerTestSupport.lookup("WatchdogBatchManagerBean", WatchdogBatchManager.class);
        BatchFeedSupport.startJob("T22_FU_MATCHING");
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext()); // as the entry points that save items do
        FunctionalUnit first = unit("T22-RE-1", "T22-RE-2");
        FunctionalUnit second = unit("T22-RE-2");
        // T22-RE-1 is held only by the first unit, T22-RE-2 by both units and T22-RE-9 by neither;
        // the last group shares T22-RE-1 but is already flagged as processed.
        WatchdogRealEstateMatchingGroup one = group("T22-RE-1", null);
        WatchdogRealEstateMatchingGroup more = group("T22-RE-2", null);
        WatchdogRealEstateMatchingGroup none = group("T22-RE-9", null);
        WatchdogRealEstateMatchingGroup processed = group("T22-RE-1", ",MATCHING_GROUP_PROCESSED");

        // The second run must change nothing, so the counts below also show that matching a group
        // twice adds no duplicate match rows.
        assertEquals(BatchJobExitCode.SUCCESS, bean.processRealEstateMatchingGroup(5));
        bean.processRealEstateMatchingGroup(5);

        List<FunctionalUnitMatch> ofOne = matches(one);
        assertEquals(1, ofOne.size());
        // One unit holding the group's real estate gives quality ONE, and the match records which
        // real estate of that unit caused it.
        assertEquals("ONE", ofOne.get(0).getMatchQuality());
        assertEquals("T22-RE-1", ofOne.get(0).getRealEstates().iterator().next().getRealEstateID());
        List<FunctionalUnitMatch> ofMore = matches(more);
        // T22-RE-2 is held by two units, so the group gets two matches, each of quality MORE.
        assertEquals(2, ofMore.size());
        assertEquals("MORE", ofMore.get(0).getMatchQuality());
        // Each match is read again by id to reach its unit; ordering by unit id means the unit
        // saved first is expected first.
        assertEquals(first.getId(), crud.find(FunctionalUnitMatch.class, ofMore.get(0).getId()).getFunctionalUnit().getId());
        assertEquals(second.getId(), crud.find(FunctionalUnitMatch.class, ofMore.get(1).getId()).getFunctionalUnit().getId());
        // No unit holds T22-RE-9, so no match row is written; the flagged group is skipped even
        // though its real estate is held by a unit.
        assertTrue(matches(none).isEmpty());
        assertTrue(matches(processed).isEmpty());
        // The group itself must also list the match in its matched functional units, and the fetch
        // join loads them within the query.
        WatchdogRealEstateMatchingGroup read = crud.runJPQLQuery("SELECT g FROM WatchdogRealEstateMatchingGroup g JOIN FETCH g.matchedFunctionalUnits WHERE g.id = ?",
                WatchdogRealEstateMatchingGroup.class, one.getId()).get(0);
        assertEquals(ofOne.get(0).getId(), read.getMatchedFunctionalUnits().iterator().next().getId());
    }
}
