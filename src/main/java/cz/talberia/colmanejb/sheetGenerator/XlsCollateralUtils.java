/*
 * Builds one spreadsheet row object per distinct collateral asset behind the given collaterals,
 * for a loan export of type EXIST or MODELED. getCollaterals drives the work: it gathers the
 * assets, orders them, and fills each row from values on the asset, from calculations here, and
 * from manager beans. Rows for floating assets take their amounts from the latest allocation
 * result, not from the asset itself. getSecuredFacilities and getCollateralContracts share the
 * caller's maps, so loan sheet names assigned for one asset are reused by later assets and by the
 * contracts text.
 */
package cz.talberia.colmanejb.sheetGenerator;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.AssetDescriptionManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.modeling.EntityDetachContext;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsCollateral;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLink;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;

import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;

@Stateless
@LocalBean
public class XlsCollateralUtils extends AbstractManager {

    @EJB
    private ModelingManager modelingManager;

    @EJB
    private XlsUtils xlsUtils;

    @EJB
    private AssetDescriptionManager assetDescriptionManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private CSBatchManager batchManager;

    /**
     * Returns the rows newest asset first, and always at least one row. Note that
     * exportSheetNameByLoanId and otherPartners are changed in place when a secured loan has no
     * sheet name yet.
     */
    public List<XlsCollateral> getCollaterals(final Collection<ModelingEntity> modelingEntities, final List<Collateral> collaterals, Map<Long, CollateralAsset.AssetStateInModelingsEnum> collateralStatusById, Map<Long, List<BasicLoan>> securedLoansByCollateralId, final Map<Long, List<RelationChangeItem>> deletedRelationChangeItemsByModelsAndLoans, final XlsLoan.Type type, final Map<Long, String> exportSheetNameByLoanId, final String language, final List<Partner> partners, final Map<Partner, List<BasicLoan>> otherPartners) {
        FlushModeType flushMode = getEntityManager().getFlushMode();
        // COMMIT mode stops the entity manager from flushing before each of the many finds and
        // queries below; the caller's mode is put back after the loop.
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        // A set, because several collaterals can point at the same asset and each asset must give
        // only one row.
        Set<CollateralAsset> assets = new HashSet<CollateralAsset>();
        EntityDetachContext detachContext = new EntityDetachContext(getEntityManager());
        for (Collateral collateral : collaterals) {
            CollateralAsset collateralAsset = collateral.getCollateralAsset();
            assets.add(collateralAsset);
        }
        List<CollateralAsset> sortedByCreateDate = Lists.newArrayList(assets);
        Collections.sort(sortedByCreateDate, new Comparator<CollateralAsset>() {

            public int compare(CollateralAsset o1, CollateralAsset o2) {
                // Compares o2 with o1, so the sort is by create time descending.
                return o2.getCreateTime().compareTo(o1.getCreateTime());
            }
        });
        List<XlsCollateral> xlsCollaterals = new ArrayList<XlsCollateral>();
        for (CollateralAsset asset : sortedByCreateDate) {
            // Loads the asset again through the entity manager by id instead of using the instance
            // reached from the collateral.
            asset = find(CollateralAsset.class, asset.getId());
            Pair<BigDecimal, BigDecimal> nominalValues = null;
            if (asset.isFloatingAsset()) {
                // Only the first collateral in the set's iteration order is used for the
                // allocation lookup, and an asset with no collaterals keeps nominalValues null, so
                // it falls back to its own stored values.
                Set<Collateral> assetCollaterals = find(CollateralAsset.class, asset.getId()).getCollaterals();
                if (!assetCollaterals.isEmpty()) {
                    nominalValues = getNominalValuesForFloatingAsset(assetCollaterals.iterator().next(), modelingEntities, type);
                }
            }
            XlsCollateral xlsCollateral = new XlsCollateral();
            xlsCollateral.link = new XlsLink(asset);
            xlsCollateral.assetId = asset.getAssetId();
            xlsCollateral.status = xlsUtils.calculateStatus(asset, collateralStatusById, type);
            xlsCollateral.code = null != asset.getCollateralTypeSettings() ? asset.getCollateralTypeSettings().getCollateralCode() : null;
            xlsCollateral.type = calculateCodeFromDescription(asset, language);
            xlsCollateral.provider = xlsUtils.getCollateralProvider(asset);
            xlsCollateral.baseValue = calculateBaseValueBCCY(asset, nominalValues);
            xlsCollateral.priorClaimsForThirdParty = getThirdPartyPledgedPriorClaims(asset);
            // Haircuts go through toString into Double, so the spreadsheet gets the decimal's
            // printed value; a null haircut leaves the field unset.
            if (null != asset.getActualHaircut()) {
                xlsCollateral.haircut = Double.valueOf(asset.getActualHaircut().toString());
            }
            if (null != asset.getGivenHaircut()) {
                xlsCollateral.maxHaircut = Double.valueOf(asset.getGivenHaircut().toString());
            }
            xlsCollateral.effectiveValue = calculateRealizableValueBCCY(asset, nominalValues);
            xlsCollateral.freeOfBasePercent = getFreeCollateralBaseValue(modelingEntities, asset, type);
            if (Hibernate.getClass(asset).equals(FunctionalUnit.class)) {
                FunctionalUnit fu = find(FunctionalUnit.class, asset.getId());
                if (fu.getPropertyCertificates().isEmpty()) {
                    xlsCollateral.description = "";
                } else {
                    xlsCollateral.description = assetDescriptionManager.getPropertyCertificates(fu.getPropertyCertificates());
                }
            } else {
                xlsCollateral.description = "";
            }
            xlsCollateral.lastValuationDate = getLastValuationDateXlsField(asset);
            // EXIST, MODELED and other types select secured loans differently; see
            // getSecuredLoans.
            Map<Collateral, List<BasicLoan>> securedLoans = getSecuredLoans(asset, type, deletedRelationChangeItemsByModelsAndLoans);
            // Must run before getCollateralContracts, because it writes sheet names for loans not
            // yet in exportSheetNameByLoanId and the contracts text reads those names from the
            // same map.
            xlsCollateral.securedFacilities = getSecuredFacilities(asset, securedLoans, exportSheetNameByLoanId, language, partners, otherPartners);
            xlsCollateral.contracts = getCollateralContracts(asset, securedLoans, exportSheetNameByLoanId, language);
            xlsCollaterals.add(xlsCollateral);
        }
        detachContext.detachEntities();
        getEntityManager().setFlushMode(flushMode);
        // An empty input gives a single blank row instead of an empty list.
        if (xlsCollaterals.isEmpty()) {
            xlsCollaterals.add(new XlsCollateral());
        }
        return xlsCollaterals;
    }

    private String getLastValuationDateXlsField(CollateralAsset asset) {
        // Each date is formatted dd-MM-yyyy and a missing one becomes a single space, so with both
        // dates missing the text is " /" plus the platform line separator plus " ".
        return (asset.getDateOfLastEvaluation() == null ? " " : new SimpleDateFormat("dd-MM-yyyy").format(asset.getDateOfLastEvaluation())) + "/" + System.lineSeparator() + (asset.getDateOfExpectedRevaluation() == null ? " " : new SimpleDateFormat("dd-MM-yyyy").format(asset.getDateOfExpectedRevaluation()));
    }

    /**
     * Returns a map of each qualifying collateral of the asset to its loans; collaterals without
     * loans are left out, and types other than EXIST or MODELED give an empty map, so no
     * facilities or loan contracts are listed.
     */
    private Map<Collateral, List<BasicLoan>> getSecuredLoans(CollateralAsset asset, XlsLoan.Type type, Map<Long, List<RelationChangeItem>> deletedRelationChangeItemsByModelsAndLoans) {
        if (type == XlsLoan.Type.EXIST) {
            return collectLoansWithActiveLink(asset.getCollaterals());
        } else if (type == XlsLoan.Type.MODELED){
            return collectModeledExistingLoans(asset.getCollaterals(), deletedRelationChangeItemsByModelsAndLoans);
        } else {
            return new HashMap<Collateral, List<BasicLoan>>();
        }
    }

    /**
     * Keeps only active collaterals and asks the collateral manager for their loans with the flag
     * set to true and the state filter "active".
     */
    private Map<Collateral, List<BasicLoan>> collectLoansWithActiveLink(Set<Collateral> collaterals) {
        Map<Collateral, List<BasicLoan>> result = new HashMap<Collateral, List<BasicLoan>>();
        for (Collateral collateral : collaterals) {
            if (!collateral.isActive()) {
                continue;
            }
            List<BasicLoan> loans = collateralManager.getAllLoansForExportCollaterals(collateral, true, new HashSet<String>(Arrays.asList("active")));
            if (!loans.isEmpty()) {
                result.put(collateral, loans);
            }
        }
        return result;
    }

    /**
     * Skips collaterals marked for termination or in state "terminated", then keeps the loans in
     * state "active" or "CREATED" unless a deleted relation change item for that loan id names
     * this same collateral. For example, if loan 7 has a deleted item whose collateral is this
     * one, loan 7 is dropped here but is still kept for the asset's other collaterals.
     */
    private Map<Collateral, List<BasicLoan>> collectModeledExistingLoans(Set<Collateral> collaterals, Map<Long, List<RelationChangeItem>> deletedRelationChangeItemsByModelsAndLoans) {
        Map<Collateral, List<BasicLoan>> result = new HashMap<Collateral, List<BasicLoan>>();
        for (Collateral collateral : collaterals) {
            if (collateral.isMarkedForTermination() || "terminated".equals(collateral.getState())) {
                continue;
            }
            List<BasicLoan> loans = new ArrayList<BasicLoan>();
            for (BasicLoan loan : collateralManager.getAllLoansForExportCollaterals(collateral, false, new HashSet<String>(Arrays.asList("active", "CREATED")))) {
                List<RelationChangeItem> rciList = deletedRelationChangeItemsByModelsAndLoans.get(loan.getId());
                boolean add = true;
                if (rciList != null) {
                    for (RelationChangeItem rci : rciList) {
                        if (collateral.equals(rci.getCollateral())) {
                            add = false;
                            break;
                        }
                    }
                }
                if (add) {
                    loans.add(loan);
                }
            }
            if (!loans.isEmpty()) {
                result.put(collateral, loans);
            }
        }
        return result;
    }

    /**
     * Writes one line per collateral that has secured loans, oldest collateral first: the
     * agreement number, then the still valid other agreement numbers, then the loans' sheet names
     * sorted and in parentheses, for example "K1, K2 (A.a., B.a.)".
     */
    private String getCollateralContracts(CollateralAsset asset, Map<Collateral, List<BasicLoan>> securedLoans, Map<Long, String> exportSheetNameByLoanId, String language) {
        StringBuilder data = new StringBuilder();
        List<Collateral> collaterals = new ArrayList<Collateral>(asset.getCollaterals());
        Collections.sort(collaterals, new Comparator<Collateral>() {

            public int compare(Collateral o1, Collateral o2) {
                return o1.getCreateTime().compareTo(o2.getCreateTime());
            }
        });
        Date sysDate = SysDateUtil.getSysDate();
        for (Collateral collateral : collaterals) {
            List<BasicLoan> loans = securedLoans.get(collateral);
            if (loans == null) {
                continue;
            }
            String oas = "";
            for(OtherAgreement oa : collateral.getOtherAgreements()) {
                if(oa != null) {
                    // An other agreement counts when it has no end date or its end date is after
                    // the system date.
                    if(oa.getValidTo() == null || oa.getValidTo().after(sysDate)) {
                        // A missing agreement number is replaced by the localized text for that
                        // language key, here and for the collateral's own number below.
                        oas += ", " + (oa.getAgreementNumber() == null ? universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById("cscollateral/54182202"), language) : oa.getAgreementNumber());
                    }
                }
            }
            String agrementNumber  = collateral.getAgreementNumber() == null ? universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById("cscollateral/54182202"), language) : collateral.getAgreementNumber();
            List<String> loanNames = new ArrayList<String>(loans.size());
            for (BasicLoan loan : loans) {
                // Names come from the map that getSecuredFacilities has just filled; a loan
                // without an entry adds null to the list.
                loanNames.add(exportSheetNameByLoanId.get(loan.getId()));
            }
            Collections.sort(loanNames);
            data.append(agrementNumber).append(oas).append(" (");
            data.append(StringUtils.join(loanNames, ", "));
            data.append(")\n");
        }
        // Only movable assets and functional units add insurance pledge numbers, each on its own
        // line after the loan lines, skipping terminated insurances and empty numbers.
        if ((Hibernate.getClass(asset).equals(MovableAsset.class) || Hibernate.getClass(asset).equals(FunctionalUnit.class)) && asset.getInsurances() != null) {
            for(Insurance insurance : asset.getInsurances()) {
                if(insurance != null && !Insurance.States.TERMINATED.getText().equals(insurance.getState()) && !hu.appello.webdp.util.StringUtils.isEmpty(insurance.getPledgeAgreementNumber())) {
                    data.append(insurance.getPledgeAgreementNumber());
                    data.append("\n");
                }
            }
        }
        return data.toString();
    }

    /**
     * Collects the link titles of all secured loans of the asset, sorts them and joins them with
     * ", ".
     */
    private String getSecuredFacilities(CollateralAsset asset, Map<Collateral, List<BasicLoan>> securedLoans, Map<Long, String> exportSheetNameByLoanId, String language, final List<Partner> partners, final Map<Partner, List<BasicLoan>> otherPartners) {
        List<String> result = new ArrayList<String>();
        for (Collateral collateral : asset.getCollaterals()) {
            List<BasicLoan> collateralLoans = securedLoans.get(collateral);
            if (collateralLoans != null) {
                for (BasicLoan loan : collateralLoans) {
                    String exportSheetName = exportSheetNameByLoanId.get(loan.getId());
                    // A loan outside the exported sheets gets a name from its main debtor's
                    // partner, and the new name is stored in the shared maps so later assets and
                    // the contracts text see the same name.
                    if (exportSheetName == null) {
                        Partner partner = loan.getMainDebtor().getPartner();
                        List<BasicLoan> loans = otherPartners.get(partner);
                        if (loans == null) {
                            // A partner seen for the first time gets a symbol from a number that
                            // grows with the count of partners already known, and an empty loan
                            // list.
                            partner.setExportSheetNamingSymbol(XlsPartnerUtils.encodeIntToCapitalLetters('A' + partners.size() + otherPartners.size()) + ".");
                            loans = new ArrayList<BasicLoan>();
                            otherPartners.put(partner, loans);
                        }
                        // The suffix letter counts that partner's loans: a partner with symbol
                        // "C." gets "C.a." for its first loan and "C.b." for its second.
                        exportSheetName = new StringBuilder(partner.getExportSheetNamingSymbol()).append(Character.toChars('a' + loans.size())).append(".").toString();
                        // Added at index 0, so the partner's list holds its loans newest first.
                        loans.add(0, loan);
                        exportSheetNameByLoanId.put(loan.getId(), exportSheetName);
                    }
                    result.add(new XlsLink(exportSheetName, loan, language).title);
                }
            }
        }
        Collections.sort(result);
        return StringUtils.join(result, ", ");
    }

    private Double getFreeCollateralBaseValue(Collection<ModelingEntity> modelingEntities, CollateralAsset collateralAsset, XlsLoan.Type type) {
        // Modeling entities are passed only for MODELED exports; other types pass null.
        return collateralManager.calculateFreeCollateralBaseValue(type == XlsLoan.Type.MODELED ? modelingEntities : null, collateralAsset, true).doubleValue();
    }

    /**
     * The English description is used when the language is "en" in any letter case, otherwise the
     * default one; an asset without type settings gets "".
     */
    private String calculateCodeFromDescription(CollateralAsset asset, String language) {
        if (asset.getCollateralTypeSettings() == null) {
            return "";
        }
        if (language.equalsIgnoreCase("en")) {
            return asset.getCollateralTypeSettings().getCodeFormDescriptionEN();
        } else {
            return asset.getCollateralTypeSettings().getCodeFormDescription();
        }
    }

    /**
     * For a floating asset the first value of the allocation pair (the BCCY nominal value)
     * replaces the stored base value; null becomes zero in both cases.
     */
    private BigDecimal calculateBaseValueBCCY(CollateralAsset asset, Pair<BigDecimal, BigDecimal> nominalValues) {
        if (nominalValues == null) {
            return asset.getBaseValueBCCY() == null ? BigDecimal.ZERO : asset.getBaseValueBCCY();
        }
        return nominalValues.getFirst() == null ? BigDecimal.ZERO : nominalValues.getFirst();
    }

    /**
     * Adds up the limits of third party pledges that are still valid on the batch system date; a
     * pledge whose end date is before that date is skipped and one with no end date always counts.
     */
    private BigDecimal getThirdPartyPledgedPriorClaims(CollateralAsset collateralAsset) {
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        BigDecimal sum = BigDecimal.ZERO;
        Date systemDate = batchManager.getSystemDate();

        if (!(collateralAsset instanceof FunctionalUnit)) {
            for (ThirdPartyPledge pledge : collateralAsset.getThirdPartyPledges()) {
                if (pledge.getValidTo() != null && pledge.getValidTo().before(systemDate)) {
                    continue;
                }
                sum = sum.add(pledge.getLimitFixedAmountBCCY());
            }
        } else {
            // For functional units the reduced limit is used when present, otherwise the full
            // limit.
            for (ThirdPartyPledge pledge : collateralAsset.getThirdPartyPledges()) {
                if (pledge.getValidTo() != null && pledge.getValidTo().before(systemDate)) {
                    continue;
                }
                if (null != pledge.getReducedlimitFixedAmountBCCY()) {
                    sum = sum.add(pledge.getReducedlimitFixedAmountBCCY());
                } else {
                    sum = sum.add(pledge.getLimitFixedAmountBCCY());
                }
            }
        }
        return sum;
    }

    /**
     * A floating asset's realizable value is its BCCY nominal value times the actual haircut,
     * computed by the null-safe helper; a null result becomes zero.
     */
    private BigDecimal calculateRealizableValueBCCY(CollateralAsset asset, Pair<BigDecimal, BigDecimal> nominalValues) {
        if (nominalValues == null) {
            return asset.getRealizableValueBCCY() == null ? BigDecimal.ZERO : asset.getRealizableValueBCCY();
        }
        BigDecimal value = NullSafeBigDecimalMethod.multiple(nominalValues.getFirst(), asset.getActualHaircut());
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns the BCCY nominal value first and the nominal value second from the latest allocation
     * result, or a pair of zeros when there is none.
     */
    private Pair<BigDecimal, BigDecimal> getNominalValuesForFloatingAsset(Collateral collateral, Collection<ModelingEntity> modelingEntities, XlsLoan.Type type) {
        CollateralAllocationResult collateralAllocationResult = modelingManager.getLatestAllocationResultFromCos(collateral, type == XlsLoan.Type.MODELED ? modelingEntities : null, CollateralAllocationResult.class);
        if (collateralAllocationResult == null) {
            return new Pair<BigDecimal, BigDecimal>(BigDecimal.ZERO, BigDecimal.ZERO);
        } else {
            return new Pair<BigDecimal, BigDecimal>(collateralAllocationResult.getNominalValueBCCY(), collateralAllocationResult.getNominalValue());
        }
    }
}
