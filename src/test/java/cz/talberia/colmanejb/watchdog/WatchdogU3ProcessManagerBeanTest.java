/*
 * Exercises U3 cadastre event processing by WatchdogU3ProcessManager. Each test stores real-estate
 * items whose proposed-for-release text lists procedure numbers, builds a U3 event for one
 * procedure with a subject code and inserted legal relations, processes it by id and reads the
 * item back. The procedure number is expected to be removed for subject 3 with type 11 and for
 * subject 24 with type 12, and kept for subject 3 with type 12 alone. The bean and CrudManager are
 * looked up once in setUp and used by every helper.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.CadastreProcedureSubject;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.watchdog.WatchdogU3ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class WatchdogU3ProcessManagerBeanTest {

    /**
     * Set once per class in setUp. The helpers save and proposedForRelease also need crud, so they
     * work only after setUp has run.
     */
    private static WatchdogU3ProcessManager bean;
    private static CrudManager crud;

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogU3ProcessManagerBean", WatchdogU3ProcessManager.class);
        crud = ContainerTestSupport.crud();
    }

    /**
     * Saves with the system context and returns the stored instance, which callers keep instead of
     * the argument.
     */
    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    /**
     * Stores an item whose proposed-for-release text is procedureNumbers as given, such as a
     * comma-separated list, tied to a freshly saved functional unit.
     */
    private static RealEstateAssetItem itemProposedForRelease(String procedureNumbers) {
        RealEstateAssetItem item = new RealEstateAssetItem();
        item.setAsset(save(new FunctionalUnit()));
        item.setItemProposedForRelease(procedureNumbers);
        return save(item);
    }

    /**
     * A U3 event of procedure {@code number} with subject {@code subjectCode}: one inserted relation of each given type, the types
     * in the order in which the event's set of changes, keyed by id, is read.
     */
    private static CadastreEvent u3Event(String number, String subjectCode, String... legalRelTypes) {
        CadastreProcedure procedure = ContainerTestSupport.with(new CadastreProcedure(), "cadastreProcedureNumber", number);
        procedure.getCadastreProcedureSubjects().add(
                save(ContainerTestSupport.with(new CadastreProcedureSubject(), "cadastreProcedureSubjectCode", subjectCode)));
        // The subject is saved and attached before the procedure is saved, and the procedure
        // before the message, so each reference points at a stored row.
        WatchdogMessage message = save(ContainerTestSupport.with(new WatchdogMessage(), "cadastreProcedure", save(procedure)));
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "message", message);
        // The event is saved before the relations below are created, because each relation points
        // at it through its event field.
        event = save(ContainerTestSupport.with(event, "eventType", "U3"));
        Set<PartnerOtherLegalRelationship> changes = new HashSet<>();
        // Each relation gets its own saved person and change type INS. Its legal relation type is
        // not set yet.
        for (String legalRelType : legalRelTypes) {
            PartnerOtherLegalRelationship change = new PartnerOtherLegalRelationship();
            change.setWatchdogPartner(save(new WatchdogPerson()));
            ContainerTestSupport.with(change, "changeType", "INS");
            changes.add(save(ContainerTestSupport.with(change, "event", event)));
        }
        Iterator<String> types = Arrays.asList(legalRelTypes).iterator();
        // types.next() is called once for each element of the same HashSet, so the types are
        // handed out in the set's iteration order, not by relation creation.
        for (PartnerOtherLegalRelationship change : changes) {
            change.getWatchdogPartner().setCadastreLegalRelType(types.next());
            // Only the person, which carries the type, is saved again. The relation itself is not
            // re-saved.
            save(change.getWatchdogPartner());
        }
        return event;
    }

    /**
     * Re-reads the item by id, so the assertion sees what the bean stored rather than the test's
     * copy.
     */
    private static String proposedForRelease(RealEstateAssetItem item) {
        return crud.find(RealEstateAssetItem.class, item.getId()).getItemProposedForRelease();
    }

    @Test
    public void cancelledErasureTakesTheProcedureOffTheItemsAndMarksTheEventProcessed() throws Exception {
        // Two numbers are listed so the test can show that only the event's own procedure is taken
        // out.
        RealEstateAssetItem item = itemProposedForRelease("V-31/2024-101, V-32/2024-101");
        CadastreEvent event = u3Event("V-31/2024-101", "3", "11");

        assertEquals(BatchJobExitCode.SUCCESS, bean.processU3CadastreEvent(event.getId(), ContainerTestSupport.systemContext()));

        // From "V-31/2024-101, V-32/2024-101" only "V-32/2024-101" is left, so the separator goes
        // with the removed number.
        assertEquals("V-32/2024-101", proposedForRelease(item));
        CadastreEvent stored = crud.find(CadastreEvent.class, event.getId());
        // Both the state and the EVENT_PROCESSED flag are expected on the re-read event.
        assertEquals("eventProcessed", stored.getState());
        assertTrue(stored.getProcessingFlags().contains("EVENT_PROCESSED"));
    }

    @Test
    public void subjectAndLegalRelationMustBelongTogetherForTheErasureToBeCancelled() throws Exception {
        RealEstateAssetItem kept = itemProposedForRelease("V-33/2024-101");
        RealEstateAssetItem cleared = itemProposedForRelease("V-34/2024-101");

        // Subject 3 with type 12 is expected to leave V-33 in place, while subject 24 with type 12
        // removes V-34.
        bean.processU3CadastreEvent(u3Event("V-33/2024-101", "3", "12").getId(), ContainerTestSupport.systemContext());
        bean.processU3CadastreEvent(u3Event("V-34/2024-101", "24", "12").getId(), ContainerTestSupport.systemContext());

        assertEquals("V-33/2024-101", proposedForRelease(kept));
        // isEmpty accepts both null and an empty string, so either result of removing the only
        // number passes.
        assertTrue(StringUtils.isEmpty(proposedForRelease(cleared)));
    }

    @Test
    public void aQualifyingInsertAfterOneThatIsNotStillCancelsTheErasure() throws Exception {
        RealEstateAssetItem item = itemProposedForRelease("V-35/2024-101");

        // Type 12 comes before 11, and the 11 relation is still expected to remove V-35, so a
        // relation that does not qualify does not end the check.
        bean.processU3CadastreEvent(u3Event("V-35/2024-101", "3", "12", "11").getId(), ContainerTestSupport.systemContext());

        assertTrue(StringUtils.isEmpty(proposedForRelease(item)));
    }
}
