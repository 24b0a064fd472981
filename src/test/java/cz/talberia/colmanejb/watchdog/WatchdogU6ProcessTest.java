package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.slf4j.MDC;

import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.WatchdogLot;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogU6ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.batch.BatchFeedSupport;
import cz.talberia.colmanejb.functionalunit.FunctionalUnitManagerBeanTest;

import hu.appello.webdp.ejb.core.CrudManager;

/** U6 matching groups through the seeded CalculateUseCase and CalculateBusinessScenario rules. */
public class WatchdogU6ProcessTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    private static WatchdogRealEstateMatchingGroup processed(WatchdogRealEstateMatchingGroup group) throws Exception {
        ContainerTestSupport.lookup("WatchdogU6ProcessManagerBean", WatchdogU6ProcessManager.class)
                .processRealEstateMatchingGroup(group.getId(), ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(WatchdogRealEstateMatchingGroup.class, group.getId());
    }

    @Test
    public void eachGroupOfAU6EventIsProcessedInTheScenarioOfItsChangeAndAGroupOfAnotherUseCaseIsLeftAlone() throws Exception {
        WatchdogRealEstateMatchingGroup updated = processed(WatchdogMatchingGroups.group("U6", "UPD", null, "ONE"));
        WatchdogRealEstateMatchingGroup erased = processed(WatchdogMatchingGroups.group("U6", "DEL", null, "ONE"));
        WatchdogRealEstateMatchingGroup sealEvent = processed(WatchdogMatchingGroups.group("U7", "UPD", null, "ONE"));

        assertEquals("OTHER_RE_JPV", updated.getBusinessScenario());
        assertEquals("processed", updated.getState());
        assertEquals("AUTOMATIC_ERASURE_OF_ITEMS", erased.getBusinessScenario());
        assertEquals("processed", erased.getState());
        assertNull(sealEvent.getBusinessScenario());
    }

    /**
     * The U6 erasure group of the procedure whose ELN/NV releases, under entry number entryNo, the given pledgers of the unit
     * assetId and its lots 1 and 2, matched with the unit by the watchdog batch.
     */
    private static WatchdogRealEstateMatchingGroup erasureGroupMatchedByTheBatch(String assetId, String entryNo, String procedureNo,
            List<RealEstatePledger> released) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        InternalDocument proposal = new InternalDocument();
        proposal.setPrintingTemplateCode("CLCD0117");
        ELNNV elnnv = new ELNNV();
        elnnv.setInternalDocument(crud.save(proposal, ContainerTestSupport.systemContext()));
        ContainerTestSupport.with(elnnv, "automaticErasureOfItems", true);
        Submission submission = ContainerTestSupport.with(new Submission(), "CFR_NNV", procedureNo);
        ContainerTestSupport.with(elnnv, "actualSubmission", crud.save(submission, ContainerTestSupport.systemContext()));
        elnnv = crud.save(elnnv, ContainerTestSupport.systemContext());
        PrnRealEstatePledgeContainer container = new PrnRealEstatePledgeContainer();
        container.setElnnv(elnnv);
        container.setFileNumber(entryNo);
        container.getPrnRealEstatePledgerLinks().addAll(released);
        crud.save(container, ContainerTestSupport.systemContext());
        WatchdogMessage message = ContainerTestSupport.with(new WatchdogMessage(), "cadastreProcedure", crud.save(
                ContainerTestSupport.with(new CadastreProcedure(), "cadastreProcedureNumber", procedureNo), ContainerTestSupport.systemContext()));
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "message", crud.save(message, ContainerTestSupport.systemContext()));
        WatchdogRealEstateMatchingGroup group = new WatchdogRealEstateMatchingGroup();
        group.setCadastreEvent(crud.save(ContainerTestSupport.with(event, "eventType", "U6"), ContainerTestSupport.systemContext()));
        group.setChangeType("DEL");
        group = crud.save(group, ContainerTestSupport.systemContext());
        for (int i = 1; i <= 2; i++) {
            WatchdogLot lot = new WatchdogLot();
            lot.setRealEstateID(assetId + "-" + i);
            lot.setRealEstateGroup(group);
            crud.save(lot, ContainerTestSupport.systemContext());
        }

        BatchFeedSupport.startJob("T29_FU_MATCHING");
        ContainerTestSupport.lookup("WatchdogBatchManagerBean", WatchdogBatchManager.class).processRealEstateMatchingGroup(5);
        return group;
    }

    /**
     * A unit of an activated pledge V-7100/2024-702 with three lots of client 1001 and a co-owner, the pledgers of the first lot being
     * the collateral's providers; the ELN/NV of procedure V-7101/2024-702 releases the first two lots. The watchdog batch matches
     * the U6 erasure event of that procedure with the unit, and the group's processing takes the two released lots and their
     * pledgers off the unit, leaves no provider pointing at an erased pledger and notifies 4043.
     */
    @Test
    public void theErasureEventMatchedByTheBatchTakesTheItemsItsProcedureReleasesOffTheUnit() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        List<RealEstatePledger> pledgers = FunctionalUnitManagerBeanTest.unitWithPledgersThatAreProviders("T29-FU-ERASE", "V-7100/2024-702");
        Long unitId = pledgers.get(0).getFunctionalUnit().getId();
        WatchdogRealEstateMatchingGroup group = erasureGroupMatchedByTheBatch("T29-FU-ERASE", "V-7100/2024-702", "V-7101/2024-702",
                pledgers.subList(0, 4));

        assertEquals("AUTOMATIC_ERASURE_OF_ITEMS", processed(group).getBusinessScenario());

        assertEquals(Arrays.asList("T29-FU-ERASE-3"), crud.runJPQLQuery("select i.realEstateID from LotREAI i where i.asset.id = ?1", unitId));
        assertEquals(Arrays.asList(pledgers.get(4).getId(), pledgers.get(5).getId()), crud.runJPQLQuery(
                "select p.id from RealEstatePledger p where p.functionalUnit.id = ?1 order by p.id", unitId));
        assertEquals(Collections.emptyList(), FunctionalUnitManagerBeanTest.originalRolesOfProviders(unitId));
        assertEquals(Arrays.asList("4043"), crud.runJPQLQuery("select n.eventId from TaskNotification n where n.asset.id = ?1", unitId));
    }

    /**
     * As above, but client 1001 pledges only the two released lots: its provider goes with its last pledgers on the unit, while the
     * co-owner, who still pledges the third lot, stays a provider.
     */
    @Test
    public void theProviderOfAPartnerWhosePledgersOnTheUnitAreAllErasedIsRemoved() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        List<RealEstatePledger> pledgers = FunctionalUnitManagerBeanTest.unitWithPledgersThatAreProviders("T56-FU-ERASE", "V-7600/2024-702");
        Long unitId = pledgers.get(0).getFunctionalUnit().getId();
        crud.delete(pledgers.get(4), ContainerTestSupport.systemContext());

        processed(erasureGroupMatchedByTheBatch("T56-FU-ERASE", "V-7600/2024-702", "V-7601/2024-702", pledgers.subList(0, 4)));

        assertEquals(Arrays.asList("T56-FU-ERASE-OWNER"), crud.runJPQLQuery(
                "select p.partner.cluid from CollateralProvider p where p.collateral.collateralAsset.id = ?1", unitId));
    }
}
