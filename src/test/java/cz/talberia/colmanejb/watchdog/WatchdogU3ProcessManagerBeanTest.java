package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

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

    private static WatchdogU3ProcessManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogU3ProcessManagerBean", WatchdogU3ProcessManager.class);
        crud = ContainerTestSupport.crud();
    }

    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    private static RealEstateAssetItem itemProposedForRelease(String procedureNumbers) {
        RealEstateAssetItem item = new RealEstateAssetItem();
        item.setAsset(save(new FunctionalUnit()));
        item.setItemProposedForRelease(procedureNumbers);
        return save(item);
    }

    /** A U3 event of procedure {@code number} with subject {@code subjectCode}: one inserted relation of the given type. */
    private static CadastreEvent u3Event(String number, String subjectCode, String legalRelType) {
        CadastreProcedure procedure = ContainerTestSupport.with(new CadastreProcedure(), "cadastreProcedureNumber", number);
        procedure.getCadastreProcedureSubjects().add(
                save(ContainerTestSupport.with(new CadastreProcedureSubject(), "cadastreProcedureSubjectCode", subjectCode)));
        WatchdogMessage message = save(ContainerTestSupport.with(new WatchdogMessage(), "cadastreProcedure", save(procedure)));
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "message", message);
        event = save(ContainerTestSupport.with(event, "eventType", "U3"));
        WatchdogPerson partner = new WatchdogPerson();
        partner.setCadastreLegalRelType(legalRelType);
        PartnerOtherLegalRelationship change = new PartnerOtherLegalRelationship();
        change.setWatchdogPartner(save(partner));
        ContainerTestSupport.with(change, "changeType", "INS");
        save(ContainerTestSupport.with(change, "event", event));
        return event;
    }

    private static String proposedForRelease(RealEstateAssetItem item) {
        return crud.find(RealEstateAssetItem.class, item.getId()).getItemProposedForRelease();
    }

    @Test
    public void cancelledErasureTakesTheProcedureOffTheItemsAndMarksTheEventProcessed() throws Exception {
        RealEstateAssetItem item = itemProposedForRelease("V-31/2024-101, V-32/2024-101");
        CadastreEvent event = u3Event("V-31/2024-101", "3", "11");

        assertEquals(BatchJobExitCode.SUCCESS, bean.processU3CadastreEvent(event.getId(), ContainerTestSupport.systemContext()));

        assertEquals("V-32/2024-101", proposedForRelease(item));
        CadastreEvent stored = crud.find(CadastreEvent.class, event.getId());
        assertEquals("eventProcessed", stored.getState());
        assertTrue(stored.getProcessingFlags().contains("EVENT_PROCESSED"));
    }

    @Test
    public void subjectAndLegalRelationMustBelongTogetherForTheErasureToBeCancelled() throws Exception {
        RealEstateAssetItem kept = itemProposedForRelease("V-33/2024-101");
        RealEstateAssetItem cleared = itemProposedForRelease("V-34/2024-101");

        bean.processU3CadastreEvent(u3Event("V-33/2024-101", "3", "12").getId(), ContainerTestSupport.systemContext());
        bean.processU3CadastreEvent(u3Event("V-34/2024-101", "24", "12").getId(), ContainerTestSupport.systemContext());

        assertEquals("V-33/2024-101", proposedForRelease(kept));
        assertTrue(StringUtils.isEmpty(proposedForRelease(cleared)));
    }
}
