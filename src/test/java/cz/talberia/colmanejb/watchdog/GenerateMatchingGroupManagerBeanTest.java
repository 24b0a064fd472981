/*
 * Runs generateAndSaveMatchingGroupsForEvent for one event, then reads each watchdog real estate's
 * group with JPQL. On a U4 event, changes of the same kind on different lots end up in one saved
 * group and a different change kind in another. The event is then stored in state MGGenerated with
 * the MATCHING_GROUPS_GENERATED flag. On a U6 event, two relations of one partner end up in the
 * group of the relation that names a counterparty, and that group is marked merged.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.RealEstateChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateSealChange;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogLot;
import cz.talberia.colman.model.watchdog.WatchdogLotIdent;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.watchdog.GenerateMatchingGroupManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class GenerateMatchingGroupManagerBeanTest {

    /**
     * Shared statics, filled once in setUp before any test runs.
     */
    private static GenerateMatchingGroupManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("GenerateMatchingGroupManagerBean", GenerateMatchingGroupManager.class);
        crud = ContainerTestSupport.crud();
    }

    private static <E extends hu.appello.webdp.model.common.AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    private static CadastreEvent event(String type) {
        return save(ContainerTestSupport.with(new CadastreEvent(), "eventType", type));
    }

    /**
     * Sets the event and change type by field name and links the change to a real estate, which
     * may be null, before saving.
     */
    private static <C extends CadastreChange> C change(C change, CadastreEvent event, String type, WatchdogAbstractRealEstate realEstate) {
        ContainerTestSupport.with(change, "event", event);
        ContainerTestSupport.with(change, "changeType", type);
        change.setWatchdogRealEstate(realEstate);
        return save(change);
    }

    /**
     * Navigating r.realEstateGroup is an inner join, so a real estate without a group yields no
     * row, and null is returned.
     */
    private static Long groupOf(WatchdogAbstractRealEstate realEstate) {
        List<Long> ids = crud.runJPQLQuery("SELECT r.realEstateGroup.id FROM WatchdogAbstractRealEstate r WHERE r.id = ?", realEstate.getId());
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Test
    public void changesOfTheSameKindShareOneSavedGroupAndTheEventIsMarkedGenerated() throws Exception {
        CadastreEvent event = event("U4");
        WatchdogLot lotA = save(new WatchdogLot());
        WatchdogLot lotB = save(new WatchdogLot());
        WatchdogLot lotC = save(new WatchdogLot());
        // Lots A and B both get an UPD, lot C gets a seal change, and one UPD has no real estate
        // at all. The run must still report SUCCESS.
        change(new RealEstateChange(), event, "UPD", lotA);
        change(new RealEstateChange(), event, "UPD", lotB);
        change(new RealEstateSealChange(), event, "SEAL", lotC);
        change(new RealEstateChange(), event, "UPD", null);

        assertEquals(BatchJobExitCode.SUCCESS, bean.generateAndSaveMatchingGroupsForEvent(event.getId(), ContainerTestSupport.systemContext()));

        // Not-null is asserted first, so the equality below cannot pass on two nulls.
        assertNotNull(groupOf(lotA));
        assertEquals(groupOf(lotA), groupOf(lotB));
        assertNotEquals(groupOf(lotA), groupOf(lotC));
        // The event is re-read from the store to see what the bean saved on it.
        CadastreEvent stored = crud.find(CadastreEvent.class, event.getId());
        assertEquals("MGGenerated", stored.getState());
        assertTrue(stored.getProcessingFlags().contains("MATCHING_GROUPS_GENERATED"));
    }

    /**
     * The relation's "for" and "to" partners and its related-to lot ident are set by name. It is
     * saved as an INS with no watchdog real estate, so the lot ident is what groupOf is asked
     * about.
     */
    private static void relation(CadastreEvent event, WatchdogPartner forPartner, WatchdogPartner toPartner, WatchdogLotIdent relatedTo) {
        RealEstateOtherLegalRelationship change = new RealEstateOtherLegalRelationship();
        ContainerTestSupport.with(change, "partyWithRelationshipFor", forPartner);
        ContainerTestSupport.with(change, "partyWithRelationshipTo", toPartner);
        ContainerTestSupport.with(change, "realEstatesRelatedTo", relatedTo);
        ContainerTestSupport.with(change, "cadastreLegalRelType", "T3-VB");
        change(change, event, "INS", null);
    }

    @Test
    public void onU6TheRelationsOfOnePartnerMoveIntoTheOnlyGroupThatNamesItsCounterparty() throws Exception {
        CadastreEvent event = event("U6");
        // Both partners are persons, told apart by their internal ids.
        WatchdogPartner bank = save(ContainerTestSupport.with(new WatchdogPerson(), "partyInternalId", "T3-P-1"));
        WatchdogPartner counterparty = save(ContainerTestSupport.with(new WatchdogPerson(), "partyInternalId", "T3-P-2"));
        WatchdogLotIdent named = save(new WatchdogLotIdent());
        WatchdogLotIdent unnamed = save(new WatchdogLotIdent());
        // Both relations share the same "for" partner. Only the first one names a counterparty.
        relation(event, bank, counterparty, named);
        relation(event, bank, null, unnamed);

        bean.generateAndSaveMatchingGroupsForEvent(event.getId(), ContainerTestSupport.systemContext());

        Long group = groupOf(named);
        assertNotNull(group);
        // The unnamed relation's lot ident must share the group of the named one.
        assertEquals(group, groupOf(unnamed));
        // The merged flag of the shared group is read by JPQL and must be TRUE.
        List<Boolean> merged = crud.runJPQLQuery("SELECT g.merged FROM WatchdogRealEstateMatchingGroup g WHERE g.id = ?", group);
        assertEquals(Boolean.TRUE, merged.get(0));
    }
}
