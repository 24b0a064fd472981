/*
 * Tests WatchdogU6ProcessManager on U6 matching groups for a deleted pledge relation of a cadastre
 * organization. Each test builds such a group with removalGroup, attaches functional units matched
 * with quality ONE that carry third-party pledges, processes the group by id and checks which
 * pledges got a validTo. Only active pledges whose holder names the group's organization, even
 * when written in another case, are expected to be ended, with a DONE result recorded on their
 * match and the system date in force as the end date. Every test sets the thread-local context
 * itself, and signOut clears it afterwards.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colman.model.watchdog.WatchdogOrganization;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.watchdog.WatchdogU6ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

/**
 * A U6 event deleting a legal relation (the seeded rules give business scenario REMOVAL_TPP, and TERMINATION when one
 * unit is the candidate): the unit pledged to the cadastre organization is terminated, the unit pledged to another
 * holder is left alone.
 */
public class WatchdogU6RemovalOfTPPTest {

    @After
    public void signOut() {
        // Clears the context each test sets, so a later test running on the same thread does not
        // start with it.
        MethodExecutionContextTreadLocal.set(null);
    }

    /** A U6 group of a deleted legal relation of the organization U6T HOLDER S.R.O. */
    private static WatchdogRealEstateMatchingGroup removalGroup() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // The organization's name is upper case, while the pledges below name the holder "U6T
        // Holder s.r.o.", and the tests still expect the two to match.
        WatchdogOrganization holder = crud.save(ContainerTestSupport.with(new WatchdogOrganization(), "name", "U6T HOLDER S.R.O."),
                ContainerTestSupport.systemContext());
        WatchdogMessage message = ContainerTestSupport.with(new WatchdogMessage(), "cadastreProcedure",
                crud.save(new CadastreProcedure(), ContainerTestSupport.systemContext()));
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "message", crud.save(message, ContainerTestSupport.systemContext()));
        ContainerTestSupport.with(event, "eventType", "U6");
        WatchdogRealEstateMatchingGroup group = new WatchdogRealEstateMatchingGroup();
        group.setCadastreEvent(crud.save(event, ContainerTestSupport.systemContext()));
        // The organization is the group's partner, whose name the pledge holders are compared
        // with.
        group.setWatchdogPartnerFor(holder);
        // DEL and ZASTAVNI_PRAVO, together with the U6 event type, are the group values set for
        // the seeded rules to read.
        group.setChangeType("DEL");
        group.setCadastreLegalRelType("ZASTAVNI_PRAVO");
        return crud.save(group, ContainerTestSupport.systemContext());
    }

    /** A pledge of the unit held by the named holder, effective since 1970 and valid to validTo. */
    private static ThirdPartyPledge pledge(CollateralAsset unit, String otherPledgeHolder, Date validTo) throws Exception {
        ThirdPartyPledge pledge = new ThirdPartyPledge();
        pledge.setCollateralAsset(unit);
        // new Date(0) is the epoch, so the pledge is already in effect at any processing date. A
        // null validTo marks an active pledge in these tests.
        pledge.setEffectivenessDate(new Date(0));
        pledge.setOtherPledgeHolder(otherPledgeHolder);
        pledge.setValidTo(validTo);
        return ContainerTestSupport.crud().save(pledge, ContainerTestSupport.systemContext());
    }

    /** A unit matched in the group with quality ONE, carrying pledges of the named holders. */
    private static List<ThirdPartyPledge> matchedUnitPledgedTo(WatchdogRealEstateMatchingGroup group, String... holders) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        // Pledges are returned in the order of holders, so index i is the pledge of holders[i].
        List<ThirdPartyPledge> pledges = new ArrayList<>();
        for (String holder : holders) {
            pledges.add(pledge(unit, holder, null));
        }
        // Only functionalUnit is set through with. Quality and group have setters.
        FunctionalUnitMatch match = ContainerTestSupport.with(new FunctionalUnitMatch(), "functionalUnit", unit);
        match.setMatchQuality("ONE");
        match.setRealEstateGroup(group);
        crud.save(match, ContainerTestSupport.systemContext());
        return pledges;
    }

    private static void process(WatchdogRealEstateMatchingGroup group) throws Exception {
        // Processing is by group id and returns nothing, so callers re-read whatever they check.
        ContainerTestSupport.lookup("WatchdogU6ProcessManagerBean", WatchdogU6ProcessManager.class)
                .processRealEstateMatchingGroup(group.getId(), ContainerTestSupport.systemContext());
    }

    @Test
    public void pledgesHeldByTheMatchedOrganizationAreTerminatedAndTheResultIsKept() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        WatchdogRealEstateMatchingGroup group = removalGroup();
        List<ThirdPartyPledge> pledges = new ArrayList<>();
        List<FunctionalUnitMatch> matches = new ArrayList<>();
        // Unit 0 is pledged to the group's holder and unit 1 to another bank. Both are matched
        // with quality ONE, so only the holder name tells them apart.
        for (int i = 0; i < 2; i++) {
            FunctionalUnit unit = new FunctionalUnit();
            unit.setAssetId("U6T-FU-" + i);
            unit = crud.save(unit, ContainerTestSupport.systemContext());
            pledges.add(pledge(unit, i == 0 ? "U6T Holder s.r.o." : "U6T Other Bank a.s.", null));
            FunctionalUnitMatch match = ContainerTestSupport.with(new FunctionalUnitMatch(), "functionalUnit", unit);
            match.setMatchQuality("ONE");
            match.setRealEstateGroup(group);
            matches.add(crud.save(match, ContainerTestSupport.systemContext()));
        }

        process(group);

        WatchdogRealEstateMatchingGroup processed = crud.find(WatchdogRealEstateMatchingGroup.class, group.getId());
        assertEquals("REMOVAL_TPP", processed.getBusinessScenario());
        assertEquals("TERMINATION", processed.getAutomaticAction());
        assertEquals("Successful", processed.getExecutionResult());
        // A non-null validTo is how an ended pledge shows. No particular date is checked here.
        assertNotNull(crud.find(ThirdPartyPledge.class, pledges.get(0).getId()).getValidTo());
        // The result is reached through the match's processingResults, and get(0) requires at
        // least one row to exist.
        assertEquals(FunctionalUnitMatch.Result.DONE, crud.runJPQLQuery(
                "select r.pledgeTerminationResult from FunctionalUnitMatch m join m.processingResults r where m.id = ?1", matches.get(0).getId()).get(0));
        assertNull(crud.find(ThirdPartyPledge.class, pledges.get(1).getId()).getValidTo());
        // The other bank's unit is expected to get no processing result at all, rather than a
        // result of another kind.
        assertTrue(crud.runJPQLQuery("select r from FunctionalUnitMatch m join m.processingResults r where m.id = ?1", matches.get(1).getId()).isEmpty());
    }

    /**
     * The unit also carries an expired pledge of the same holder and an active one of another bank: only the matched active
     * pledge is terminated.
     */
    @Test
    public void onlyTheActivePledgeOfTheMatchedHolderIsTerminatedOnAUnitWithSeveralPledges() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        WatchdogRealEstateMatchingGroup group = removalGroup();
        // Index 0 is the other bank's pledge and index 1 is the holder's active pledge on the same
        // unit.
        List<ThirdPartyPledge> pledges = matchedUnitPledgedTo(group, "U6T Other Bank a.s.", "U6T Holder s.r.o.");
        // 86400000 ms is one day after the epoch, so this pledge of the same holder has already
        // ended.
        ThirdPartyPledge expired = pledge(pledges.get(0).getCollateralAsset(), "U6T Holder s.r.o.", new Date(86400000L));

        process(group);

        // The expired pledge keeps its own validTo, which shows that ended pledges are not ended
        // again.
        assertEquals(new Date(86400000L), crud.find(ThirdPartyPledge.class, expired.getId()).getValidTo());
        assertNull(crud.find(ThirdPartyPledge.class, pledges.get(0).getId()).getValidTo());
        assertNotNull(crud.find(ThirdPartyPledge.class, pledges.get(1).getId()).getValidTo());
    }

    /** A pooled instance that served a call before the system date was moved terminates on the new system date. */
    @Test
    public void aPledgeIsTerminatedOnTheSystemDateInForceWhenTheGroupIsProcessed() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        // The system date is moved through this bean's setSystemDate and reset to null in the
        // finally, even when processing throws.
        CSBatchManager batch = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class);
        WatchdogRealEstateMatchingGroup earlier = removalGroup();
        matchedUnitPledgedTo(earlier, "U6T Holder s.r.o.");
        // A first group is processed under the unchanged date, so a bean instance has already
        // served a call before the date moves.
        process(earlier);
        WatchdogRealEstateMatchingGroup group = removalGroup();
        List<ThirdPartyPledge> pledges = matchedUnitPledgedTo(group, "U6T Holder s.r.o.");
        // GregorianCalendar months start at 0, so month 0 is January. The time is midnight in the
        // default time zone.
        Date systemDate = new GregorianCalendar(2020, 0, 15).getTime();

        batch.setSystemDate(systemDate);
        try {
            process(group);
        } finally {
            batch.setSystemDate(null);
        }

        // Date.equals compares milliseconds, so validTo must equal the moved date exactly,
        // including the time of day.
        assertEquals(systemDate, ContainerTestSupport.crud().find(ThirdPartyPledge.class, pledges.get(0).getId()).getValidTo());
    }
}
