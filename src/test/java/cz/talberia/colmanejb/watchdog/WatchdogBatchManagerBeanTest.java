/*
 * Exercises two services of the watchdog batch bean against the container. Technical key
 * generation is run on a lot ident and on a plain lot; only the ident gets its key stored as its
 * real estate id and a processing flag. Code display-name lookup is checked against seeded code
 * list elements, including descriptions that point into another code list and a code that was
 * never seeded.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogLot;
import cz.talberia.colman.model.watchdog.WatchdogLotIdent;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class WatchdogBatchManagerBeanTest {

    /**
     * Shared by every test: the bean and CrudManager are looked up once in the BeforeClass method,
     * before any test runs.
     */
    private static WatchdogBatchManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogBatchManagerBean", WatchdogBatchManager.class);
        crud = ContainerTestSupport.crud();
    }

    @Test
    public void lotIdentGetsItsTechnicalKeyStoredAndOtherRealEstatesAreLeftAlone() throws Exception {
        WatchdogLotIdent ident = new WatchdogLotIdent();
        // The cadastre territory and the main lot number are set by property name; they are the
        // parts from which the ident's technical key is built.
        ContainerTestSupport.with(ident, "cadastreTerritory", "727181");
        ContainerTestSupport.with(ident, "cadastreLotNumberMain", "1524");
        ident = crud.save(ident, ContainerTestSupport.systemContext());
        WatchdogLot lot = crud.save(new WatchdogLot(), ContainerTestSupport.systemContext());

        // The same call is made for both real estates; only the ident is expected to change.
        bean.generateTechnicalKey(ident.getId(), ContainerTestSupport.systemContext());
        bean.generateTechnicalKey(lot.getId(), ContainerTestSupport.systemContext());

        WatchdogAbstractRealEstate stored = crud.find(WatchdogAbstractRealEstate.class, ident.getId());
        // The ident's own technical key is compared with the real estate id stored for it, which
        // is read back through the abstract real estate type.
        assertEquals(ident.getTechnicalKey(), stored.getRealEstateID());
        assertTrue(stored.getProcessingFlags().contains("TECHNICAL_KEY_GENERATED"));
        // A plain lot has no ident fields, so its real estate id stays null.
        assertNull(crud.find(WatchdogAbstractRealEstate.class, lot.getId()).getRealEstateID());
    }

    @Test
    public void describedCodeIsNamedByTheCodeItsDescriptionPointsToOrElseByThatCode() throws Exception {
        // K1's description is the reference T3_LandType:A1, K2's is just A9, and A1 of T3_LandType
        // carries the Czech name Orná půda.
        ContainerTestSupport.codeElement("cscollateral", "T3_LotKind", "K1", "T3_LandType:A1", null);
        ContainerTestSupport.codeElement("cscollateral", "T3_LotKind", "K2", "A9", null);
        ContainerTestSupport.codeElement("cscollateral", "T3_LandType", "A1", "Arable", "Orná půda");

        // K1's description points to A1, so the Czech name of A1 is returned; K2's description A9
        // is no seeded code of T3_LandType, so A9 itself comes back.
        assertEquals("Orná půda", bean.getDescDisplayNameCZ("T3_LotKind", "K1", "T3_LandType"));
        assertEquals("A9", bean.getDescDisplayNameCZ("T3_LotKind", "K2", "T3_LandType"));
        // K7 is not seeded at all, so the display name falls back to the code itself.
        assertEquals("K7", bean.getDisplayNameCZ("T3_LotKind", "K7"));
    }
}
