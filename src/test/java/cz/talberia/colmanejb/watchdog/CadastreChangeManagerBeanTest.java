/*
 * Checks how CadastreChangeManager orders and loads changes saved for cadastre events. Entities
 * are saved through CrudManager with the system context, and fields are set by name through
 * ContainerTestSupport.with. Create times differ only in their minute, so the order a change is
 * meant to have is set independently of the order it is saved in. getU6ForGUI is expected to list
 * legal relations by numeric relation type, then by change type, and to refuse events of other
 * types.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogAddress;
import cz.talberia.colman.model.watchdog.WatchdogLotIdent;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogSJM;
import cz.talberia.colmanapi.watchdog.CadastreChangeManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class CadastreChangeManagerBeanTest {

    /**
     * Both are shared statics, filled once in setUp before any test runs.
     */
    private static CadastreChangeManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CadastreChangeManagerBean", CadastreChangeManager.class);
        crud = ContainerTestSupport.crud();
    }

    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    /**
     * Sets the event and change type by field name, then a create time on a fixed day at
     * 10:minute, and saves. The minute is what orders changes in time.
     */
    private static <C extends CadastreChange> C change(C change, CadastreEvent event, String type, int minute) {
        ContainerTestSupport.with(change, "event", event);
        ContainerTestSupport.with(change, "changeType", type);
        change.setCreateTime(new LocalDateTime(2025, 3, 1, 10, minute).toDate());
        return save(change);
    }

    /**
     * Each relation gets the given legal relation type and two freshly saved lot idents, one on
     * each side, before going through change.
     */
    private static RealEstateOtherLegalRelationship relation(CadastreEvent event, String legalRelType, String changeType, int minute) {
        RealEstateOtherLegalRelationship relation = new RealEstateOtherLegalRelationship();
        ContainerTestSupport.with(relation, "cadastreLegalRelType", legalRelType);
        ContainerTestSupport.with(relation, "realEstatesRelatedFor", save(new WatchdogLotIdent()));
        ContainerTestSupport.with(relation, "realEstatesRelatedTo", save(new WatchdogLotIdent()));
        return change(relation, event, changeType, minute);
    }

    @Test
    public void changesOfAnEventAreListedInTheOrderTheyCameIn() throws Exception {
        CadastreEvent event = save(new CadastreEvent());
        // The later change is saved first, so the listed order must come from create time rather
        // than from save order or ids.
        RealEstateChange later = change(new RealEstateChange(), event, "UPD", 30);
        RealEstateChange earlier = change(new RealEstateChange(), event, "INS", 5);
        // This change belongs to another event and must not be listed, which the size check
        // confirms.
        change(new RealEstateChange(), save(new CadastreEvent()), "INS", 1);

        List<CadastreChange> changes = bean.findChangesInCadastreEvent(event);

        assertEquals(Arrays.asList(earlier.getId(), later.getId()), Arrays.asList(changes.get(0).getId(), changes.get(1).getId()));
        assertEquals(2, changes.size());
    }

    @Test
    public void u6LegalRelationsAreShownByRelationTypeNumberThenInsertUpdateDelete() throws Exception {
        CadastreEvent event = save(ContainerTestSupport.with(new CadastreEvent(), "eventType", "U6"));
        // Types "12" and "2" are compared as numbers, putting 2 first; string order would put "12"
        // first.
        RealEstateOtherLegalRelationship type12 = relation(event, "12", "INS", 1);
        // Within type 2, the INS at minute 3 must come before the DEL at minute 2, so change type
        // outranks create time.
        RealEstateOtherLegalRelationship type2Deleted = relation(event, "2", "DEL", 2);
        RealEstateOtherLegalRelationship type2Inserted = relation(event, "2", "INS", 3);

        List<CadastreChange> shown = bean.getU6ForGUI(event).changes;

        assertEquals(Arrays.asList(type2Inserted.getId(), type2Deleted.getId(), type12.getId()),
                Arrays.asList(shown.get(0).getId(), shown.get(1).getId(), shown.get(2).getId()));
    }

    @Test
    public void u6LegalRelationsKeepTheirOrderAmongOtherChangesOfTheEvent() throws Exception {
        CadastreEvent event = save(ContainerTestSupport.with(new CadastreEvent(), "eventType", "U6"));
        // Plain changes and relations interleave in time: the type 12 relation is at minute 1 and
        // the type 2 relation at minute 4.
        change(new RealEstateChange(), event, "UPD", 2);
        RealEstateOtherLegalRelationship type12 = relation(event, "12", "INS", 1);
        change(new RealEstateChange(), event, "UPD", 3);
        RealEstateOtherLegalRelationship type2 = relation(event, "2", "INS", 4);

        List<CadastreChange> shown = bean.getU6ForGUI(event).changes;

        // The first two entries must be the relations, type 2 then type 12, despite their create
        // times and the plain changes between them.
        assertEquals(Arrays.asList(type2.getId(), type12.getId()), Arrays.asList(shown.get(0).getId(), shown.get(1).getId()));
    }

    /**
     * Saves a person with an address on the given street, plus a partner with the given cluid and
     * a match linking that partner to the person. Returns the saved person.
     */
    private static WatchdogPerson spouse(String cluid, String street) {
        WatchdogPerson spouse = ContainerTestSupport.with(new WatchdogPerson(), "address",
                save(ContainerTestSupport.with(new WatchdogAddress(), "street", street)));
        spouse = save(spouse);
        Partner client = new Partner();
        client.setCluid(cluid);
        WatchdogPartnerMatch match = new WatchdogPartnerMatch();
        match.setPartner(save(client));
        match.setWatchdogPartner(spouse);
        save(match);
        return spouse;
    }

    @Test
    public void jointOwnershipOfALegalRelationComesWithBothSpousesAddressesAndMatchedClients() throws Exception {
        // The nanoTime suffix makes each cluid differ from any saved earlier.
        String secondSpouseCluid = "SJM-2-" + System.nanoTime();
        WatchdogSJM sjm = new WatchdogSJM();
        sjm.setSpouse1(spouse("SJM-1-" + System.nanoTime(), "Husova"));
        sjm.setSpouse2(spouse(secondSpouseCluid, "Palackého"));
        PartnerOtherLegalRelationship change = new PartnerOtherLegalRelationship();
        change.setWatchdogPartner(save(sjm));
        change = save(change);

        // The change is re-read by id before the refresh, so the spouses' addresses and matches
        // must be loaded by the refresh itself rather than found on objects built in this test.
        WatchdogSJM refreshed = (WatchdogSJM) bean.refreshPartnerOtherLegalRelationship(
                crud.find(PartnerOtherLegalRelationship.class, change.getId())).getWatchdogPartner();

        assertEquals("Palackého", refreshed.getSpouse2().getAddress().getStreet());
        // The second spouse's first match must lead to the partner with that spouse's cluid.
        assertEquals(secondSpouseCluid, refreshed.getSpouse2().getMatches().iterator().next().getPartner().getCluid());
        assertEquals("Husova", refreshed.getSpouse1().getAddress().getStreet());
    }

    @Test
    public void guiViewIsRefusedForAnEventThatIsNotU6() throws Exception {
        CadastreEvent event = save(ContainerTestSupport.with(new CadastreEvent(), "eventType", "U4"));
        try {
            bean.getU6ForGUI(event);
            // An AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it.
            throw new AssertionError("a U4 event was shown as U6");
        } catch (RuntimeException e) {
            // The refusal is expected to carry an IllegalStateException among its causes.
            ContainerTestSupport.causeOf(e, IllegalStateException.class);
        }
    }
}
