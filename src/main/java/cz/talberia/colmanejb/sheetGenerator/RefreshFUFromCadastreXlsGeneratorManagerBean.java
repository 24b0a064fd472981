/*
 * Builds an xlsx workbook, returned as bytes, that compares functional units' real-estate asset
 * items with cadastre synchronization data, and builds time-stamped file names for it. Each
 * generate overload fills a fresh XlsFURefreshFromCadastreContext one section at a time. For each
 * category of items it passes the section's row list, column list and recommended-action text key
 * to a row builder, then hands the context and template path to XlsGeneratorUtils. Columns are
 * pledge registrar entry numbers from the units' collaterals and their other agreements, and each
 * row holds one check cell per column.
 */
package cz.talberia.colmanejb.sheetGenerator;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;
import cz.talberia.colmanapi.SuperManager;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanapi.sheetGenerator.RefreshFUFromCadastreXlsGeneratorManager;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsFURefreshFromCadastreContext;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsPledgeRegistrarNumber;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsReai;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsReaiCheck;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

@Stateless
public class RefreshFUFromCadastreXlsGeneratorManagerBean implements RefreshFUFromCadastreXlsGeneratorManager {

    /**
     * The first %s takes the document name or asset id. The second takes a 15-character stamp from
     * FILENAME_DATEFORMAT, so asset id A1 gives
     * FunctionalUnitCadastreSynchronizationSheet-A1-yyyyMMdd-HHmmss.xlsx with the current time
     * filled in.
     */
    private final String FILENAME_FORMAT = "FunctionalUnitCadastreSynchronizationSheet-%s-%s.xlsx";
    private final String FILENAME_DATEFORMAT = "yyyyMMdd-HHmmss";
    private final String TEMPLATE_RESOURCE = "/sheet/FURefreshFromCadastre";

    /**
     * These collaborators are looked up through EJBHelper when each bean instance is constructed
     * and are kept for its lifetime.
     */
    private final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    private final UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    private final SuperManager superManager = EJBHelper.getInstance().getEjb(SuperManager.class);
    private final CadastreSynchronizationManager cadastreSyncManager = EJBHelper.getInstance().getEjb(CadastreSynchronizationManager.class);

    @Override
    public String generateFilename(ELNNV elnnv) {

        // A new SimpleDateFormat per call means concurrent calls share no formatter state. The
        // document name is inserted unchanged.
        return String.format(FILENAME_FORMAT, elnnv.getDocumentName(), new SimpleDateFormat(FILENAME_DATEFORMAT).format(new Date()));
    }

    @Override
    public String generateFilename(FunctionalUnit functionalUnit) {

        return String.format(FILENAME_FORMAT, functionalUnit.getAssetId(), new SimpleDateFormat(FILENAME_DATEFORMAT).format(new Date()));
    }

    /**
     * Vygeneruje xls soubor se srovnanim funkcnich jednotek s daty z katastru
     *
     * @param cadastreSyncData
     * @param language
     * @return
     */
    @Override
    public byte[] generate(Set<CadastreSynchronizationComparisonDTO> cadastreSyncData, String language) {

        // Items from all DTOs are gathered into sets first, so an item reported for several units
        // gives one row per section, as far as RealEstateAssetItem equality merges them.
        XlsFURefreshFromCadastreContext context = new XlsFURefreshFromCadastreContext();

        Set<FunctionalUnit> fus = new HashSet<>();
        Set<RealEstateAssetItem> pcReais = new HashSet<>();
        Set<RealEstateAssetItem> fuReais = new HashSet<>();
        Set<RealEstateAssetItem> matchReais = new HashSet<>();
        Map<RealEstateAssetItem, Boolean> missingReais = new HashMap<>();
        for (CadastreSynchronizationComparisonDTO syncData : cadastreSyncData) {
            fus.add(syncData.getEntity());

            pcReais.addAll(syncData.getPcReais());
            // Items listed in the same DTO's changed-ownership set are dropped from section C.
            fuReais.addAll(syncData.getFuReais().stream().filter(r -> !syncData.getFuReaisChangedOwnership().contains(r)).collect(Collectors.toSet()));
            matchReais.addAll(syncData.getMatchColmanReais());
            // If one item appears in the missing maps of several DTOs, the flag from the DTO
            // iterated last wins.
            missingReais.putAll(syncData.getMissingReais());
        }

        // Each section has its own column list, so columns for all gathered units are built
        // separately for each section on its first call.
        createXlsAssetReais(pcReais, context.sectionBReais, "cscollateral/FunctionalUnit/recommendedActionForB", context.pledgeRegistrarNumbersB, fus, language, true);
        createXlsAssetReais(fuReais, context.sectionCReais, "cscollateral/FunctionalUnit/recommendedActionForC", context.pledgeRegistrarNumbersC, fus, language, false);
        // Missing items fill section D in two passes: flag false with the D action first, then
        // flag true with the additional action. Both passes append rows to the same D lists, and
        // only the first adds the columns, so the call order sets the row order within D.
        createXlsAssetReais(missingReais.entrySet().stream().filter(entry -> Boolean.FALSE.equals(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet()),
                context.sectionDReais, "cscollateral/FunctionalUnit/recommendedActionForD", context.pledgeRegistrarNumbersD, fus, language, true);
        createXlsAssetReais(missingReais.entrySet().stream().filter(entry -> Boolean.TRUE.equals(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet()),
                context.sectionDReais, "cscollateral/FunctionalUnit/recommendedActionForDAdditional", context.pledgeRegistrarNumbersD, fus, language, true);
        createXlsAssetReais(matchReais, context.sectionAReais, "cscollateral/FunctionalUnit/recommendedActionForA", context.pledgeRegistrarNumbersA, fus, language, true);

        return XlsGeneratorUtils.generate(context, TEMPLATE_RESOURCE, language);
    }

    /**
     * Vygeneruje xls soubor se srovnanim jedne funkcni jednotky s daty z katastru
     *
     * @param pcReais
     * @param fuReais
     * @param missingReais
     * @param matchReais
     * @param fu
     * @param currentCadastreSync
     * @param language
     * @return
     */
    @Override
    public byte[] generate(Set<RealEstateAssetItem> pcReais, Set<RealEstateAssetItem> fuReais, Map<RealEstateAssetItem, Boolean> missingReais, Set<RealEstateAssetItem> matchReais, FunctionalUnit fu, CadastreSynchronization currentCadastreSync, String language) {

        // Here missingReais must be non-null, because its entries are streamed before
        // createXlsReais can skip a null set. The other three sets may be null.
        // currentCadastreSync must be non-null whenever a row is built and fu yields at least one
        // column, since it is read once per column.
        XlsFURefreshFromCadastreContext context = new XlsFURefreshFromCadastreContext();

        createXlsReais(pcReais, context.sectionBReais, "cscollateral/FunctionalUnit/recommendedActionForB", context.pledgeRegistrarNumbersB, fu, currentCadastreSync, language, true);
        createXlsReais(fuReais, context.sectionCReais, "cscollateral/FunctionalUnit/recommendedActionForC", context.pledgeRegistrarNumbersC, fu, currentCadastreSync, language, false);
        createXlsReais(missingReais.entrySet().stream().filter(entry -> Boolean.FALSE.equals(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet()),
                context.sectionDReais, "cscollateral/FunctionalUnit/recommendedActionForD", context.pledgeRegistrarNumbersD, fu, currentCadastreSync, language, true);
        createXlsReais(missingReais.entrySet().stream().filter(entry -> Boolean.TRUE.equals(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet()),
                context.sectionDReais, "cscollateral/FunctionalUnit/recommendedActionForDAdditional", context.pledgeRegistrarNumbersD, fu, currentCadastreSync, language, true);
        createXlsReais(matchReais, context.sectionAReais, "cscollateral/FunctionalUnit/recommendedActionForA", context.pledgeRegistrarNumbersA, fu, currentCadastreSync, language, true);

        return XlsGeneratorUtils.generate(context, TEMPLATE_RESOURCE, language);
    }

    private void createXlsReais(Set<RealEstateAssetItem> listToAddFrom, List<XlsReai> listToAddTo, String recommendedAction, List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbers, FunctionalUnit functionalUnit, CadastreSynchronization currentCadastreSync, String language, boolean check) {

        // A null set adds neither rows nor columns. An empty set still adds the columns if the list has none yet.
        if (listToAddFrom == null) {
            return;
        }

        // Columns are appended, when the list has none yet, before rows are built, so each row gets
        // one check cell per column currently in the list, in the same order.
        if (pledgeRegistrarNumbers.isEmpty()) {
            // The single unit is wrapped in a one-element set so that column building is shared
            // with the bulk path. If fu yields no pledge entries, the list stays empty, this runs
            // again on the next call for the same list, and rows get no check cells.
            createAssetColumns(new HashSet<>(Arrays.asList(functionalUnit)), pledgeRegistrarNumbers);
        }

        for (RealEstateAssetItem reai : listToAddFrom) {

            if (reai == null) {
                continue;
            }

            XlsReai xlsReai = new XlsReai();
            xlsReai.checkLists = new ArrayList<>();
            for (XlsPledgeRegistrarNumber c : pledgeRegistrarNumbers) {
                XlsReaiCheck xlsCheck = new XlsReaiCheck();

                RealEstateAssetItem match = currentCadastreSync.getRealEstateAssetItems().stream().filter(r -> cadastreSyncManager.isSameREAI(r, reai, true)).findFirst().orElse(null);
                xlsCheck.check = check && match != null && match.getPledgeRegistryEntryNumbers().contains(c.number) ? "\u2713" : "\u2717";

                xlsReai.checkLists.add(xlsCheck);
            }

            String cadastreTerritory = reai.getCadastreTerritory();
            // When the item has no territory of its own, the property certificate's territory is
            // used, if that one is non-empty.
            if (StringUtils.isEmpty(cadastreTerritory) && reai.getPropertyCertificate() != null &&
                    !StringUtils.isEmpty(reai.getPropertyCertificate().getCadastreTerritory())) {
                cadastreTerritory = reai.getPropertyCertificate().getCadastreTerritory();
            }

            String cadastreTerritoryName = "";
            // The territory code is looked up in the CBCOL_CadastreTerritory code list. Its
            // display name in the requested language is read only when a code element is found;
            // otherwise the name stays empty.
            CodeElement cadastreTerritoryCodeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                    "CBCOL_CadastreTerritory", cadastreTerritory, "cscollateral");
            if (cadastreTerritoryCodeElement != null) {
                cadastreTerritoryName = univManager.getValueByLang(univManager.getUniversalLanguageById(cadastreTerritoryCodeElement.getDisplayNameUniv()), language);
            }

            // cadastreArea is set only when both parts are non-null. Territory T1 with name North
            // gives "T1 North", and a territory with no code element gives "T1 " with a trailing
            // space. A null territory leaves the field unset.
            if (cadastreTerritory != null && cadastreTerritoryName != null) {
                xlsReai.cadastreArea = cadastreTerritory + " " + cadastreTerritoryName;
            }

            xlsReai.description = reai.getDescription();
            // The action key is resolved per row, so every row from one call carries the same
            // translated text.
            xlsReai.recommendedAction = univManager.getValue(recommendedAction, language);

            listToAddTo.add(xlsReai);
        }
    }

    private void createXlsAssetReais(Set<RealEstateAssetItem> listToAddFrom, List<XlsReai> listToAddTo, String recommendedAction, List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbers, Set<FunctionalUnit> functionalUnits, String language, boolean check) {

        // Null handling and row layout follow createXlsReais; only the source of columns and of
        // matches differs.
        if (listToAddFrom == null) {
            return;
        }

        if (pledgeRegistrarNumbers.isEmpty()) {
            // Columns cover every unit in the set, each label naming its collateral and asset id.
            // With several units, a row gets cells for the pledge entries of units other than its
            // own as well.
            createAssetColumns(functionalUnits, pledgeRegistrarNumbers);
        }

        for (RealEstateAssetItem reai : listToAddFrom) {

            if (reai == null) {
                continue;
            }

            XlsReai xlsReai = new XlsReai();
            xlsReai.checkLists = new ArrayList<>();
            for (XlsPledgeRegistrarNumber c : pledgeRegistrarNumbers) {
                XlsReaiCheck xlsCheck = new XlsReaiCheck();

                RealEstateAssetItem match = null;
                // Units are searched in set iteration order, and the first one whose current
                // synchronization holds a matching item supplies the match. Every unit the search
                // reaches must have a non-null current synchronization.
                for (FunctionalUnit fu : functionalUnits) {
                    match = fu.getCurrentCadastreSynchronization().getRealEstateAssetItems().stream().filter(r -> cadastreSyncManager.isSameREAI(r, reai, true)).findFirst().orElse(null);
                    if (match != null) {
                        break;
                    }
                }
                // The cell only checks whether the found match lists this column's entry number,
                // not whether the column came from the same unit as the match.
                xlsCheck.check = check && match != null && match.getPledgeRegistryEntryNumbers().contains(c.number) ? "\u2713" : "\u2717";

                xlsReai.checkLists.add(xlsCheck);
            }

            String cadastreTerritory = reai.getCadastreTerritory();
            if (StringUtils.isEmpty(cadastreTerritory) && reai.getPropertyCertificate() != null &&
                    !StringUtils.isEmpty(reai.getPropertyCertificate().getCadastreTerritory())) {
                cadastreTerritory = reai.getPropertyCertificate().getCadastreTerritory();
            }

            String cadastreTerritoryName = "";
            CodeElement cadastreTerritoryCodeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                    "CBCOL_CadastreTerritory", cadastreTerritory, "cscollateral");
            if (cadastreTerritoryCodeElement != null) {
                cadastreTerritoryName = univManager.getValueByLang(univManager.getUniversalLanguageById(cadastreTerritoryCodeElement.getDisplayNameUniv()), language);
            }

            if (cadastreTerritory != null && cadastreTerritoryName != null) {
                xlsReai.cadastreArea = cadastreTerritory + " " + cadastreTerritoryName;
            }

            xlsReai.description = reai.getDescription();
            xlsReai.recommendedAction = univManager.getValue(recommendedAction, language);

            listToAddTo.add(xlsReai);
        }
    }

    /**
     * Builds columns from a set of collaterals the same way createAssetColumns does per unit, but
     * the label is just the entry number and the collateral ID on two lines.
     */
    private void createCollateralColumns(Set<Collateral> collaterals, List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbers) {

        for (Collateral c : collaterals) {

            if (!StringUtils.isEmpty(c.getPledgeRegistrarEntryNo())) {
                XlsPledgeRegistrarNumber collateralPledgeRegistrarNumber = new XlsPledgeRegistrarNumber();
                collateralPledgeRegistrarNumber.value = c.getPledgeRegistrarEntryNo() + "\r\n" + c.getCollateralID();
                collateralPledgeRegistrarNumber.number = c.getPledgeRegistrarEntryNo();
                pledgeRegistrarNumbers.add(collateralPledgeRegistrarNumber);
            }

            Collateral fetched = superManager.superFetch(c.getId(), Collateral.class, "otherAgreements");
            for (OtherAgreement otherAgreement : fetched.getOtherAgreements()) {
                if (!StringUtils.isEmpty(otherAgreement.getPledgeRegistrarEntryNo())) {
                    XlsPledgeRegistrarNumber pledgeRegistrarNumber = new XlsPledgeRegistrarNumber();
                    pledgeRegistrarNumber.value = otherAgreement.getPledgeRegistrarEntryNo() + "\r\n" + c.getCollateralID();
                    pledgeRegistrarNumber.number = otherAgreement.getPledgeRegistrarEntryNo();
                    pledgeRegistrarNumbers.add(pledgeRegistrarNumber);
                }
            }
        }
    }

    /**
     * For each unit, in set iteration order, adds one column per collateral with a non-empty
     * pledge entry number. It also adds one column per other agreement of that collateral with a
     * non-empty number. Equal numbers from different collaterals or units become separate columns.
     * value is the three-line label shown in the sheet, and number is the bare entry compared with
     * items' pledge entries.
     */
    private void createAssetColumns(Set<FunctionalUnit> fus, List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbers) {

        for (FunctionalUnit fu : fus) {
            // The unit is re-read by id through CrudManager, and its collaterals are taken from
            // that copy, not from the passed-in instance.
            fu = EJBHelper.getInstance().getEjb(CrudManager.class).find(FunctionalUnit.class, fu.getId());
            for (Collateral c : fu.getCollaterals()) {

                if (!StringUtils.isEmpty(c.getPledgeRegistrarEntryNo())) {
                    XlsPledgeRegistrarNumber collateralPledgeRegistrarNumber = new XlsPledgeRegistrarNumber();
                    // Example: entry E7 on collateral C3 of asset 42 gives "E7", "Coll. id: C3"
                    // and "Asset id: 42", separated by CRLF.
                    collateralPledgeRegistrarNumber.value = c.getPledgeRegistrarEntryNo() + "\r\n" + "Coll. id: " + c.getCollateralID() + "\r\n" + "Asset id: " + fu.getAssetId();
                    collateralPledgeRegistrarNumber.number = c.getPledgeRegistrarEntryNo();
                    pledgeRegistrarNumbers.add(collateralPledgeRegistrarNumber);
                }

                // Other agreements are read from a copy fetched by id with "otherAgreements"
                // named, not from c itself.
                Collateral fetched = superManager.superFetch(c.getId(), Collateral.class, "otherAgreements");
                for (OtherAgreement otherAgreement : fetched.getOtherAgreements()) {
                    if (!StringUtils.isEmpty(otherAgreement.getPledgeRegistrarEntryNo())) {
                        XlsPledgeRegistrarNumber pledgeRegistrarNumber = new XlsPledgeRegistrarNumber();
                        pledgeRegistrarNumber.value = otherAgreement.getPledgeRegistrarEntryNo() + "\r\n" + "Coll. id: " + c.getCollateralID() + "\r\n" + "Asset id: " + fu.getAssetId();
                        pledgeRegistrarNumber.number = otherAgreement.getPledgeRegistrarEntryNo();
                        pledgeRegistrarNumbers.add(pledgeRegistrarNumber);
                    }
                }
            }
        }
    }
}
