/*
 * Builds the refresh-from-cadastre workbook of a functional unit and compares its text, row by
 * row, with what each section must hold. The generator takes, in order: items on the unit's
 * property certificates missing from the unit, unit items the cadastre does not list, a map of
 * cadastre items missing from the unit, matching items, the unit, the synchronization and the
 * language. It writes section A from the matching items, B from the first set, C from the second
 * and D from the map. The first test feeds hand-made items, and the other two obtain them from the
 * container's functional unit and cadastre beans.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.sheetGenerator.RefreshFUFromCadastreXlsGeneratorManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BaseException;

/** The refresh-from-cadastre workbook of a functional unit, in each language the sheet is offered in. */
public class FURefreshFromCadastreSheetTest {

    /**
     * Pledge entry number given both to the collateral and to three of the items, and shown first
     * in the header of each section's last column.
     */
    private static final String PLEDGE = "V-7001/2024-702";

    /**
     * Resets the thread's execution context, which two of the tests set directly, so it does not
     * carry over into the next test.
     */
    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * All items lie in cadastre territory 610186, which the sheet writes as "610186 Brno".
     */
    private static RealEstateAssetItem item(String id, String description, String pledges) {
        RealEstateAssetItem item = new RealEstateAssetItem();
        item.setRealEstateID(id);
        item.setDescription(description);
        item.setCadastreTerritory("610186");
        item.setPledgeRegistryEntryNumbers(pledges);
        return item;
    }

    /** The sheet's rows that hold text, as the texts of their cells. */
    private static List<List<String>> rows(byte[] bytes) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    // Every cell is read as text; POI would throw on a numeric cell, so the sheet
                    // is expected to hold only text.
                    cells.add(cell.getStringCellValue());
                }
                // Trailing empty cells are trimmed so rows compare by their written texts only,
                // and a row left with no text is skipped.
                while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
                    cells.remove(cells.size() - 1);
                }
                if (!cells.isEmpty()) {
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    @Test
    public void everySectionListsItsItemsWithTheRecommendedActionAndTheUnitsPledgesInTheChosenLanguage() throws Exception {
        RefreshFUFromCadastreXlsGeneratorManager bean = ContainerTestSupport.lookup("RefreshFUFromCadastreXlsGeneratorManagerBean",
                RefreshFUFromCadastreXlsGeneratorManager.class);
        // The sheet is made for a signed-in user.
        new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        // The unit and a collateral on it carrying PLEDGE are saved so the generator can find
        // them; the header of the last column names that pledge, the collateral id and the asset
        // id.
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T23-FU-1");
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setCollateralID("T23-COL-1");
        collateral.setPledgeRegistrarEntryNo(PLEDGE);
        collateral.setCollateralAsset(unit);
        ContainerTestSupport.crud().save(collateral, ContainerTestSupport.systemContext());
        // One item per case: the first three carry PLEDGE, the last two carry no pledges.
        RealEstateAssetItem matched = item("T23-RE-1", "Pozemek 456/2", PLEDGE);
        RealEstateAssetItem onCertificate = item("T23-RE-2", "Budova č.p. 12", PLEDGE);
        RealEstateAssetItem notInCadastre = item("T23-RE-3", "Pozemek 456/9", PLEDGE);
        RealEstateAssetItem missing = item("T23-RE-4", "Pozemek 457", null);
        RealEstateAssetItem elsewhere = item("T23-RE-5", "Pozemek 456/3", null);
        // The synchronization holds the matched item and the certificate item.
        CadastreSynchronization synchronization = new CadastreSynchronization();
        synchronization.setRealEstateAssetItems(new HashSet<>(Arrays.asList(matched, onCertificate)));
        // The map's value picks the action in section D: false asks to download the certificate
        // and add the item, true says the item is in the unit from another certificate.
        Map<RealEstateAssetItem, Boolean> missingItems = new HashMap<>();
        missingItems.put(missing, false);
        missingItems.put(elsewhere, true);
        // Pledge, collateral id and asset id joined by CRLF in a single header cell.
        String header = PLEDGE + "\r\nColl. id: T23-COL-1\r\nAsset id: T23-FU-1";

        // onCertificate goes to B, notInCadastre to C, the map to D and matched to A.
        List<List<String>> cs = rows(bean.generate(Collections.singleton(onCertificate), Collections.singleton(notInCadastre), missingItems,
                Collections.singleton(matched), unit, synchronization, "cs"));

        // Each section has a title row and a header row before its items; the last column shows ✓
        // for the A and B items and ✗ for the C and D items.
        assertEquals(Arrays.asList(
                Arrays.asList("A – Položky funkční jednotky shodné s katastrem"),
                Arrays.asList("Popis", "Katastrální území", "Doporučená akce", header),
                Arrays.asList("Pozemek 456/2", "610186 Brno", "Beze změny", "\u2713"),
                Arrays.asList("B – Položky z listů vlastnictví funkční jednotky, které v ní chybí"),
                Arrays.asList("Popis", "Katastrální území", "Doporučená akce", header),
                Arrays.asList("Budova č.p. 12", "610186 Brno", "Zahrnout položku z listu vlastnictví do funkční jednotky", "\u2713"),
                Arrays.asList("C – Položky funkční jednotky, které katastr neuvádí"),
                Arrays.asList("Popis", "Katastrální území", "Doporučená akce", header),
                Arrays.asList("Pozemek 456/9", "610186 Brno", "Ověřit zástavu v katastru, případně položku z funkční jednotky odebrat", "\u2717"),
                Arrays.asList("D – Položky katastru, které ve funkční jednotce chybí"),
                Arrays.asList("Popis", "Katastrální území", "Doporučená akce", header),
                Arrays.asList("Pozemek 457", "610186 Brno", "Stáhnout list vlastnictví a položku doplnit do funkční jednotky", "\u2717"),
                Arrays.asList("Pozemek 456/3", "610186 Brno",
                        "Nemovitost je ve funkční jednotce z jiného listu vlastnictví: stáhnout aktuální list vlastnictví", "\u2717")), cs);

        // In English with B and C empty, their title and header rows still appear, only without
        // item rows.
        List<List<String>> en = rows(bean.generate(Collections.emptySet(), Collections.emptySet(), Collections.singletonMap(missing, false),
                Collections.singleton(matched), unit, synchronization, "en"));

        assertEquals(Arrays.asList(
                Arrays.asList("A – Unit items matching the cadastre"),
                Arrays.asList("Description", "Cadastre territory", "Recommended action", header),
                Arrays.asList("Pozemek 456/2", "610186 Brno", "No change needed", "\u2713"),
                Arrays.asList("B – Items on the unit's property certificates missing from the unit"),
                Arrays.asList("Description", "Cadastre territory", "Recommended action", header),
                Arrays.asList("C – Unit items the cadastre does not list"),
                Arrays.asList("Description", "Cadastre territory", "Recommended action", header),
                Arrays.asList("D – Cadastre items missing from the unit"),
                Arrays.asList("Description", "Cadastre territory", "Recommended action", header),
                Arrays.asList("Pozemek 457", "610186 Brno", "Download the property certificate and add the item to the unit", "\u2717")), en);

        // A language with no template, here "de", fails with a BaseException.
        try {
            bean.generate(Collections.emptySet(), Collections.emptySet(), Collections.emptyMap(), Collections.singleton(matched), unit, synchronization, "de");
            fail("a sheet was made in a language it has no template for");
        } catch (BaseException e) {
            // no template for the language
        }
    }

    /** The lot that the cadastre lists for the unit's pledge V-1234/2024-702 and the unit lacks is named as its code lists describe it. */
    @Test
    public void aLotOfTheCadastreMissingFromTheUnitIsNamedByItsNumber() throws Exception {
        RefreshFUFromCadastreXlsGeneratorManager bean = ContainerTestSupport.lookup("RefreshFUFromCadastreXlsGeneratorManagerBean",
                RefreshFUFromCadastreXlsGeneratorManager.class);
        // The functional unit manager is called with the system context on the thread, before any
        // user signs in.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T40-FU-SHEET");
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        // Asks the cadastre for the items of pledge V-1234/2024-702 and gets them back as a stored
        // synchronization.
        CadastreSynchronization synchronization = ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class)
                .callGetREByRegistrarEntryNumber(unit, Collections.singleton("V-1234/2024-702"));
        // The lots of that synchronization are read back by query, and the first one is used as
        // the missing item.
        List<LotREAI> lots = ContainerTestSupport.crud().runJPQLQuery("select i from LotREAI i where i.cadastreSynchronization.id = ?1",
                synchronization.getId());
        // The sheet itself is made for the signed-in user.
        new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);

        // Only section D gets an item, mapped to false, so its action asks to download the
        // certificate and add the item.
        List<List<String>> cs = rows(bean.generate(Collections.emptySet(), Collections.emptySet(),
                Collections.singletonMap(lots.get(0), false), Collections.emptySet(), unit, synchronization, "cs"));

        // The last row names the lot "Parcela č. 456/2" by its number rather than by a
        // description, and ends after the action because rows drops any empty cells after it.
        assertEquals(Arrays.asList("Parcela č. 456/2", "610186 Brno", "Stáhnout list vlastnictví a položku doplnit do funkční jednotky"),
                cs.get(cs.size() - 1));
    }

    /**
     * A unit holding REQ-1's lot 456/2 and its building, pledged by V-1234/2024-702, refreshed from the cadastre: the procedure's lot
     * matches the unit's (section A), the building it does not list is offered for removal (C) and nothing is offered for adding (D).
     */
    @Test
    public void theLotOfTheUnitsPledgeMatchesTheCadastreAndOnlyWhatTheCadastreLacksIsOffered() throws Exception {
        // Setup runs with the system context on the thread.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T45-FU-REFRESH");
        // The unit's property certificate owner is the client loaded under "1001".
        unit.setPropertiCertificateOwner(ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class)
                .loadClient("1001", ContainerTestSupport.systemContext()));
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        // The collateral ties pledge V-1234/2024-702 to the unit.
        Collateral collateral = new Collateral();
        collateral.setCollateralID("T45-COL-1");
        collateral.setPledgeRegistrarEntryNo("V-1234/2024-702");
        collateral.setCollateralAsset(unit);
        ContainerTestSupport.crud().save(collateral, ContainerTestSupport.systemContext());
        // From here on the thread carries a context for the signed-in user, under which the
        // certificate and import calls run.
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        MethodExecutionContext ctx = new MethodExecutionContext(user.getId());
        MethodExecutionContextTreadLocal.set(ctx);
        // Fetches certificate document REQ-1 for the unit and keeps its certificate.
        PropertyCertificate certificate = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class)
                .getPropertyCertificateDocument("REQ-1", unit, user, null, null, null).getPropertyCertificate();
        // Reloading the certificate, selecting all its real estates and running importItem happen
        // in one container transaction, committed before the unit is read again.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            certificate = ContainerTestSupport.crud().find(PropertyCertificate.class, certificate.getId());
            certificate.setSelectedRealEstate(new HashSet<>(ContainerTestSupport.crud().<RealEstate>runJPQLQuery(
                    "select r from RealEstate r where r.propertyCertificate.id = ?1", certificate.getId())));
            BusinessMethods.find(PropertyCertificate.class, "importItem").execute(certificate, ctx);
            tx.commit();
        } finally {
            // After a commit no transaction is left, so any other status means something threw
            // before the commit, and the work is rolled back.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
        // Reloads the unit so it holds the items the import added.
        unit = ContainerTestSupport.crud().find(FunctionalUnit.class, unit.getId());

        // Fetches the cadastre items for the unit's pledges, with nothing excluded.
        CadastreSynchronization synchronization = ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class)
                .callGetREByRegistrarEntryNumberWithExclusions(unit, Collections.emptySet());
        // refreshReais sorts the unit's items against the cadastre's into the four groups that the
        // generator takes.
        CadastreSynchronizationComparisonDTO syncData = new CadastreSynchronizationComparisonDTO();
        syncData.setEntity(unit);
        syncData.setCadastreReais(synchronization.getRealEstateAssetItems());
        syncData = ContainerTestSupport.lookup("CadastreSynchronizationManagerBean", CadastreSynchronizationManager.class).refreshReais(syncData);
        List<List<String>> cs = rows(ContainerTestSupport.lookup("RefreshFUFromCadastreXlsGeneratorManagerBean",
                RefreshFUFromCadastreXlsGeneratorManager.class).generate(syncData.getPcReais(), syncData.getFuReais(), syncData.getMissingReais(),
                syncData.getMatchColmanReais(), unit, synchronization, "cs"));

        // The lot is both in the unit and in the cadastre result, so it is the only match.
        assertEquals(Collections.singletonList("LOT/610186/LANDLOT/PKN/456/2"),
                syncData.getMatchColmanReais().stream().map(RealEstateAssetItem::getRealEstateID).collect(Collectors.toList()));
        // The building is in the unit but not in the cadastre result, so it lands in the unit-only
        // group.
        assertEquals(Collections.singletonList("BUILDING/411655/1/12"),
                syncData.getFuReais().stream().map(RealEstateAssetItem::getRealEstateID).collect(Collectors.toList()));
        // Nothing that the cadastre lists is missing from the unit.
        assertEquals(Collections.emptyMap(), syncData.getMissingReais());
        // Ten rows: a title and a header for each of the four sections, plus the single A item and
        // the single C item.
        assertEquals(10, cs.size());
        // Row 2 is the A item and row 7 the C item; subList(1, 4) skips the description.
        assertEquals(Arrays.asList("610186 Brno", "Beze změny", "\u2713"), cs.get(2).subList(1, 4));
        assertEquals(Arrays.asList("610186 Brno", "Ověřit zástavu v katastru, případně položku z funkční jednotky odebrat", "\u2717"),
                cs.get(7).subList(1, 4));
    }
}
