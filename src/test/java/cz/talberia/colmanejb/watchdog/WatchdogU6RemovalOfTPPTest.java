package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colman.model.watchdog.WatchdogOrganization;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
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
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void pledgesHeldByTheMatchedOrganizationAreTerminatedAndTheResultIsKept() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        WatchdogOrganization holder = crud.save(ContainerTestSupport.with(new WatchdogOrganization(), "name", "U6T HOLDER S.R.O."),
                ContainerTestSupport.systemContext());
        WatchdogMessage message = ContainerTestSupport.with(new WatchdogMessage(), "cadastreProcedure",
                crud.save(new CadastreProcedure(), ContainerTestSupport.systemContext()));
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "message", crud.save(message, ContainerTestSupport.systemContext()));
        ContainerTestSupport.with(event, "eventType", "U6");
        WatchdogRealEstateMatchingGroup group = new WatchdogRealEstateMatchingGroup();
        group.setCadastreEvent(crud.save(event, ContainerTestSupport.systemContext()));
        group.setWatchdogPartnerFor(holder);
        group.setChangeType("DEL");
        group.setCadastreLegalRelType("ZASTAVNI_PRAVO");
        group = crud.save(group, ContainerTestSupport.systemContext());
        List<ThirdPartyPledge> pledges = new ArrayList<>();
        List<FunctionalUnitMatch> matches = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            FunctionalUnit unit = new FunctionalUnit();
            unit.setAssetId("U6T-FU-" + i);
            unit = crud.save(unit, ContainerTestSupport.systemContext());
            ThirdPartyPledge pledge = new ThirdPartyPledge();
            pledge.setCollateralAsset(unit);
            pledge.setEffectivenessDate(new Date(0));
            pledge.setOtherPledgeHolder(i == 0 ? "U6T Holder s.r.o." : "U6T Other Bank a.s.");
            pledges.add(crud.save(pledge, ContainerTestSupport.systemContext()));
            FunctionalUnitMatch match = ContainerTestSupport.with(new FunctionalUnitMatch(), "functionalUnit", unit);
            match.setMatchQuality("ONE");
            match.setRealEstateGroup(group);
            matches.add(crud.save(match, ContainerTestSupport.systemContext()));
        }

        ContainerTestSupport.lookup("WatchdogU6ProcessManagerBean", WatchdogU6ProcessManager.class)
                .processRealEstateMatchingGroup(group.getId(), ContainerTestSupport.systemContext());

        WatchdogRealEstateMatchingGroup processed = crud.find(WatchdogRealEstateMatchingGroup.class, group.getId());
        assertEquals("REMOVAL_TPP", processed.getBusinessScenario());
        assertEquals("TERMINATION", processed.getAutomaticAction());
        assertEquals("Successful", processed.getExecutionResult());
        assertNotNull(crud.find(ThirdPartyPledge.class, pledges.get(0).getId()).getValidTo());
        assertEquals(FunctionalUnitMatch.Result.DONE, crud.runJPQLQuery(
                "select r.pledgeTerminationResult from FunctionalUnitMatch m join m.processingResults r where m.id = ?1", matches.get(0).getId()).get(0));
        assertNull(crud.find(ThirdPartyPledge.class, pledges.get(1).getId()).getValidTo());
        assertTrue(crud.runJPQLQuery("select r from FunctionalUnitMatch m join m.processingResults r where m.id = ?1", matches.get(1).getId()).isEmpty());
    }
}
