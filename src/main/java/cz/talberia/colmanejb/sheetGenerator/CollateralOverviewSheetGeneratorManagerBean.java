/*
 * Builds the data for a collateral overview workbook from an allocation graph and renders it from
 * a template into bytes. generateSheet calls generateXlsContext, which groups the graph's loans by
 * main-debtor partner and filters them. It splits them into existing loans (active, for LEGAL or
 * BOTH) and modelled loans (for TOBE or BOTH), gives each loan a sheet naming symbol, and fills an
 * XlsContext with per-partner loans, coverage, allocated values, collaterals, partners reached
 * only through collaterals, and guarantors. The symbol map by loan id and the loan symbol
 * generator are shared across the partner loop, so partner order decides which loan gets which
 * symbol.
 */
package cz.talberia.colmanejb.sheetGenerator;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.sheetgenerator.filter.LoanFilter;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.sheetGenerator.CollateralOverviewSheetGeneratorManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsCollateral;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsContext;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLink;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsPartner;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Stateless bean, so nothing is kept between calls; every value a sheet needs is built again
 * inside one generateSheet call and passed down as arguments and maps.
 */
@Stateless
public class CollateralOverviewSheetGeneratorManagerBean extends AbstractManager implements CollateralOverviewSheetGeneratorManager {

    protected static final Logger logger = LoggerFactory.getLogger(CollateralOverviewSheetGeneratorManagerBean.class);

    private static final String SHEET_OVERVIEW = "cscollateral/cosCollateralOverview";
    private static final String SHEET_PLEDGED = "cscollateral/cosPledgedAssetsDetail";
    private static final String NAMING = "cscollateral/cosNaming";


    /**
     * Read once when the class is loaded, from the application properties.
     */
    private static final String TEMPLATE_DIR = ApplicationProperties.getProperty("collateral.sheet.export.template.dir");
    /**
     * Template resource that generateSheet hands to XlsGeneratorUtils together with the built
     * context and the language.
     */
    private static final String TEMPLATE_RESOURCE = "/sheet/CollateralOverviewSheet";

    @EJB
    private ModelingManager modelingManager;
    @EJB
    CollateralManager collateralManager;
    @EJB
    private LoanExportSheetNameGenerator loanExportSheetNameGenerator;
    @EJB
    private XlsPartnerUtils xlsPartnerUtils;
    @EJB
    private UniversalLanguageManager universalLanguageManager;
    @EJB
    private XlsLoanUtils xlsLoanUtils;
    @EJB
    private XlsUtils xlsUtils;
    @EJB
    private XlsCollateralUtils xlsCollateralUtils;
    @EJB
    private XlsGuarantorUtils xlsGuarantorUtils;

    /**
     * Looks up the universal language entry by id and returns its value for the given language, or
     * an empty string when that value is empty.
     */
    private String getLabel(String label, String language) {
        return StringUtils.ifEmpty(
                universalLanguageManager.getValueByLang(
                        universalLanguageManager.getUniversalLanguageById(label), language), "");
    }

    /**
     * Collects non-terminated collaterals for modelled loans from two sources: the loans' own
     * collateral links, and relation change items that tie one of the graph's modelling entities
     * to one of these loans. Every collateral found is also recorded against its loan in
     * securedLoansByCollateralId. Duplicates are kept, so a collateral linked to two loans appears
     * twice. The combined list is sorted at the end, which replaces the per-loan link order.
     */
    private List<Collateral> getCollateralsFromModelledLoans(List<BasicLoan> loans, Set<ModelingEntity> modelingEntities, Map<Long, List<BasicLoan>> securedLoansByCollateralId) {
        List<Collateral> result = new ArrayList<Collateral>();
        Set<Long> loanIds = Sets.newHashSet();
        // Only the ids of the modelling entities are needed for the query parameter.
        Set<Long> modelIds = Sets.newHashSet(Lists.transform(Lists.newArrayList(modelingEntities), new Function<ModelingEntity, Long>() {
            @Override
            public Long apply(ModelingEntity input) {
                return input.getId();
            }
        }));

        for (BasicLoan loan : loans) {
            // Links are walked in collateral-asset order, although the final sort below reorders
            // the whole result anyway.
            for (LoanCollateralLink link : sortLinkByCollateralAsset(loan.getLoanCollateralLinks())) {
                // Collateral state is compared with the exact lowercase string, and a collateral
                // with a null state would fail here.
                if (link.getCollateral().getState().equals("terminated")) {
                    continue;
                }
                addSecuredLoan(securedLoansByCollateralId, link.getCollateral(), loan);
                result.add(link.getCollateral());
            }
            // The loan id is collected even when all its links were skipped, so its relation
            // change items are still queried.
            loanIds.add(loan.getId());
        }

        TypedQuery<RelationChangeItem> query = getEntityManager().createQuery("select r " +
                "from RelationChangeItem r " +
                "where r.model.id in :modelIds and r.basicLoan.id in :loanIds", RelationChangeItem.class);

        // An empty collection for an IN clause is replaced by a single fixed value, so the query
        // always gets a non-empty parameter. The parameters are only bound after this, so the
        // substitution takes effect.
        if (loanIds.isEmpty()) {
            loanIds.add(-101001L);
        }
        if (modelIds.isEmpty()) {
            modelIds.add(-100101L);
        }
        query.setParameter("loanIds", loanIds);
        query.setParameter("modelIds", modelIds);

        List<Collateral> collateralListByRelationChangeItems = new ArrayList<Collateral>();
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            if (relationChangeItem.getCollateral().getState().equals("terminated")) {
                continue;
            }
            // A relation change item may attach a collateral to a loan that has no direct link to
            // it; recording it here makes that loan show up as secured by the collateral.
            addSecuredLoan(securedLoansByCollateralId, relationChangeItem.getCollateral(), relationChangeItem.getBasicLoan());
            collateralListByRelationChangeItems.add(relationChangeItem.getCollateral());
        }
        result.addAll(collateralListByRelationChangeItems);

        // Order: collaterals without an asset come first. Otherwise they are ordered by the
        // collateral code of the asset's type settings, then by asset create time. When the type
        // settings or the first code is missing, the NullPointerException is logged and the codes
        // count as equal, so create time decides.
        Collections.sort(result, new Comparator<Collateral>() {
            @Override
            public int compare(Collateral o1, Collateral o2) {
                CollateralAsset asset1 = o1.getCollateralAsset();
                CollateralAsset asset2 = o2.getCollateralAsset();

                if (null != asset1 && null != asset2) {
                    int collateralCodeComparison = 0;

                    try {
                        collateralCodeComparison = asset1.getCollateralTypeSettings().getCollateralCode().compareTo(asset2.getCollateralTypeSettings().getCollateralCode());
                    } catch (NullPointerException e) {
                        logger.error(e.getMessage(), e);
                    }

                    if (collateralCodeComparison == 0) {
                        return asset1.getCreateTime().compareTo(asset2.getCreateTime());
                    } else {
                        return collateralCodeComparison;
                    }
                }
                if (null == asset1 && null != asset2) {
                    return -1;
                }
                if (null != asset1 && null == asset2) {
                    return 1;
                }
                return 0;
            }
        });

        return result;
    }


    /**
     * Appends basicLoan to the list kept for the collateral id, creating the list on first use.
     * The contains check keeps a loan from being listed twice when it reaches the same collateral
     * through both a link and a relation change item.
     */
    private void addSecuredLoan(Map<Long, List<BasicLoan>> securedLoansByCollateralId, Collateral collateral, BasicLoan basicLoan) {
        List<BasicLoan> securedLoans = securedLoansByCollateralId.get(collateral.getId());

        if (securedLoans == null) {
            securedLoans = new ArrayList<BasicLoan>();
            securedLoansByCollateralId.put(collateral.getId(), securedLoans);
        }

        if (!securedLoans.contains(basicLoan)) {
            securedLoans.add(basicLoan);
        }
    }

    /**
     * Same link walk as the first half of getCollateralsFromModelledLoans, without the relation
     * change items and without a final sort. The result therefore keeps loan order and, within a
     * loan, collateral-asset order.
     */
    private List<Collateral> getCollateralsFromExistingLoans(List<BasicLoan> allLoans, Map<Long, List<BasicLoan>> securedLoansByCollateralId) {
        List<Collateral> result = new ArrayList<Collateral>();
        for (BasicLoan loan : allLoans) {
            for (LoanCollateralLink link : sortLinkByCollateralAsset(loan.getLoanCollateralLinks())) {
                if (link.getCollateral().getState().equals("terminated")) {
                    continue;
                }
                addSecuredLoan(securedLoansByCollateralId, link.getCollateral(), loan);
                result.add(link.getCollateral());
            }
        }
        return result;
    }

    /**
     * Adds up the values in order, starting from zero, so an empty list gives BigDecimal.ZERO.
     */
    private BigDecimal sumTotalGroupCollateral(List<BigDecimal> totalGroupCollateral) {
        BigDecimal result = BigDecimal.ZERO;
        for (BigDecimal value : totalGroupCollateral) {
            result = result.add(value);
        }
        return result;
    }

    /**
     * Gives a loan a symbol made of the partner symbol, the generator's current symbol and a dot.
     * For partner symbol P and generator symbol s, the candidate is "Ps.". If another loan already
     * holds that value, the generator is advanced and the method calls itself until a free value
     * is found; the generator is also advanced after a successful assignment. A loan that already
     * has an entry in the map is left unchanged.
     */
    private void setLoanExportSheetNamingSymbol(Partner partner, BasicLoan loan, Map<Long, String> exportSheetNameByLoanId) {
        if (!exportSheetNameByLoanId.containsKey(loan.getId())) {
            String generatedSymbol = partner.getExportSheetNamingSymbol() + loanExportSheetNameGenerator.getExportSheetNamingSymbol() + ".";
            if (exportSheetNameByLoanId.containsValue(generatedSymbol)) {
                loanExportSheetNameGenerator.increase();
                setLoanExportSheetNamingSymbol(partner, loan, exportSheetNameByLoanId);
            } else {
                loan.setExportSheetNamingSymbol(generatedSymbol);
                exportSheetNameByLoanId.put(loan.getId(), generatedSymbol);
                loanExportSheetNameGenerator.increase();
            }
        }
    }

    /**
     * Names the partner's loans in two passes over the same list, sorted newest first. First,
     * symbols already present on loans are accepted if they are plain lowercase letters. Then
     * every loan not yet in the map gets a generated symbol and a description. Because
     * exportSheetNameByLoanId is shared across partners, a symbol taken for one partner cannot be
     * reused by another.
     */
    private void calculateLoansNamingData(Map<Partner, List<BasicLoan>> originalLoanList, Partner partner, Map<Class, ListExportPropertyValueResolver> converterMapByClass, Map<Long, String> exportSheetNameByLoanId) {
        List<BasicLoan> loans = originalLoanList.get(partner);
        if (loans != null) {
            //set naming symbol for loans
            Collections.sort(loans, new Comparator<BasicLoan>() {
                @Override
                public int compare(BasicLoan o1, BasicLoan o2) {
                    // Negated create-time comparison gives newest loans first, so newer loans
                    // reach the generator before older ones.
                    return -1 * o1.getCreateTime().compareTo(o2.getCreateTime());
                }
            });
            for (BasicLoan loan : loans) {
                // Only lowercase letters with an optional trailing dot are accepted. With partner
                // symbol K, a loan symbol "ab" becomes "Kab.", and "ab." also becomes "Kab.". If
                // that value is already taken, the loan keeps its raw symbol and stays out of the
                // map, so the second pass overwrites it with a generated one.
                if (!StringUtils.isEmpty(loan.getExportSheetNamingSymbol()) && loan.getExportSheetNamingSymbol().matches("[a-z]*\\.?")) {
                    String symbol = partner.getExportSheetNamingSymbol()
                            + loan.getExportSheetNamingSymbol()
                            + (loan.getExportSheetNamingSymbol().endsWith(".") ? "" : ".");

                    if (!exportSheetNameByLoanId.containsValue(symbol)) {
                        loan.setExportSheetNamingSymbol(symbol);
                        exportSheetNameByLoanId.put(loan.getId(), symbol);
                    }
                }
            }

            for (BasicLoan loan : loans) {

                // Loans accepted in the first pass are already in the map and are skipped inside
                // setLoanExportSheetNamingSymbol; the put afterwards just stores the symbol the
                // loan now carries.
                setLoanExportSheetNamingSymbol(partner, loan, exportSheetNameByLoanId);
                exportSheetNameByLoanId.put(loan.getId(), loan.getExportSheetNamingSymbol());

                // Description has the form loan number, agreement number in parentheses when
                // present, a dash, then the logical product code mapped through
                // converterMapByClass, for example "123(A9) - X".
                StringBuilder description = new StringBuilder();
                description.append(loan.getLoanNumber());
                if (!StringUtils.isEmpty(loan.getLoanAgreementNumber())) {
                    description.append("(").append(loan.getLoanAgreementNumber()).append(")");
                }
                description.append(" - ").append(xlsUtils.getMappedValue(BasicLoan.class, loan, converterMapByClass, "logicalProductCode", loan.getLogicalProductCode()));
                loan.setExportSheetNamingDescription(description.toString());
            }

            // Final order is by symbol text, with ties broken newest first; XLS rows follow this
            // order.
            Collections.sort(loans, new Comparator<BasicLoan>() {
                @Override
                public int compare(BasicLoan o1, BasicLoan o2) {
                    int res = o1.getExportSheetNamingSymbol().compareTo(o2.getExportSheetNamingSymbol());
                    if (res == 0) {
                        return -1 * o1.getCreateTime().compareTo(o2.getCreateTime());
                    } else return res;
                }
            });
        }
    }

    /**
     * Builds the whole sheet model in a fixed order: loans, external naming symbols, deleted
     * relation change items, existing and modelled splits, partner sorting and naming, per-partner
     * rows, allocated totals, collaterals, other partners, guarantors. The naming steps must run
     * before the loan and collateral rows are built, because those rows read
     * exportSheetNameByLoanId.
     */
    private XlsContext generateXlsContext(AllocationGraph graph, PartnerFilter partnerFilter, LoanFilter loanFilter, Map<Class, ListExportPropertyValueResolver> converterMapByClass, ExportSheetEnum exportSheetType, String language, Map<String, String> loanNamingSymbols, Map<String, String> partnersNamingSymbols) {

        XlsContext sheetContext = new XlsContext();
        // CEN receives the login name resolved by getUserLoginName.
        sheetContext.CEN = getUserLoginName();
        Map<Partner, List<BasicLoan>> originalLoanList = groupingAndFilterLoans(graph, partnerFilter, loanFilter);
        List<BasicLoan> allLoans = getLoanList(originalLoanList);
        List<Partner> partners = Lists.newArrayList(originalLoanList.keySet());

        //set loan naming symbols (if any)
        if (loanNamingSymbols != null) {
            // A loan number missing from the map sets the loan symbol to null, which overwrites
            // any symbol the loan had before.
            for (BasicLoan loan : allLoans) {
                String symbol = loanNamingSymbols.get(loan.getLoanNumber());
                loan.setExportSheetNamingSymbol(symbol);
            }
        }

        //set partners naming symbols (if any)
        if (partnersNamingSymbols != null) {
            // Partners are matched by cluid; a missing entry likewise sets the partner symbol to
            // null.
            for (Partner partner : partners) {
                partner.setExportSheetNamingSymbol(partnersNamingSymbols.get(partner.getCluid()));
            }
        }

        Map<Long, List<RelationChangeItem>> deletedRelationChangeItemsByModelsAndLoans = modelingManager.getDeletedRCIsByloansAndModels(allLoans, graph.getModelingEntitiesWhichCreatedTheGraph());
        Map<Partner, List<BasicLoan>> existingLoans = existingLoanFilter(originalLoanList, exportSheetType);
        Map<Partner, List<BasicLoan>> modelledLoans = modelledLoanFilter(originalLoanList, exportSheetType);
        List<BigDecimal> totalGroupCollateral = Lists.newArrayList();
        List<BasicLoan> existingLoanList = getLoanList(existingLoans);
        List<BasicLoan> modelledLoanList = getLoanList(modelledLoans);

        Map<Long, String> exportSheetNameByLoanId = new HashMap<Long, String>();

        // Partners are named and sorted before the loop, and the loop order then decides how
        // generated loan symbols are handed out.
        xlsPartnerUtils.setPartnersExportSheetNamingSymbolAndSortThem(partners);
        sheetContext.partners = new ArrayList<XlsPartner>(partners.size());

        for (Partner partner : partners) {
            // The loan symbol generator starts again for each partner. Uniqueness across partners
            // comes from the shared map, not from the generator.
            loanExportSheetNameGenerator.reset();

            calculateLoansNamingData(originalLoanList, partner, converterMapByClass, exportSheetNameByLoanId);

            XlsPartner xlsPartner = new XlsPartner();

            xlsPartner.link = new XlsLink(partner);
            xlsPartner.shortName = partner.getExportSheetNamingSymbol();
            xlsPartner.description = partner.getDescription();

            // The partner's entry is found by comparing ids rather than by map key equality. When
            // the partner has no entry, null is passed as the loan list. Only the modelled call
            // below receives totalGroupCollateral, so only that call can add values to it.
            xlsPartner.existingLoans = xlsLoanUtils.getLoans(existingLoans.get(existingLoans.keySet().stream().filter(p -> p.getId().equals(partner.getId())).findAny().orElse(null)), XlsLoan.Type.EXIST, deletedRelationChangeItemsByModelsAndLoans, graph.getModelingEntitiesWhichCreatedTheGraph(), null, exportSheetNameByLoanId, language, partner);
            xlsPartner.newLoans = xlsLoanUtils.getLoans(modelledLoans.get(modelledLoans.keySet().stream().filter(p -> p.getId().equals(partner.getId())).findAny().orElse(null)), XlsLoan.Type.MODELED, deletedRelationChangeItemsByModelsAndLoans, graph.getModelingEntitiesWhichCreatedTheGraph(), totalGroupCollateral, exportSheetNameByLoanId, language, partner);

            // Existing coverage is computed over the existing loans of all partners, passing this
            // partner's cluid. New coverage uses this partner's modelled loans, found by map key.
            xlsPartner.existingCoverage = calculateClientCoverage(existingLoanList, partner.getCluid(), graph.getModelingEntitiesWhichCreatedTheGraph(), XlsLoan.Type.EXIST);
            xlsPartner.newCoverage = calculateClientCoverage(modelledLoans.get(partner), partner.getCluid(), graph.getModelingEntitiesWhichCreatedTheGraph(), XlsLoan.Type.MODELED);
            xlsPartner.existingLink = new XlsLink(graph, partner, XlsLoan.Type.EXIST, language);
            xlsPartner.newLink = new XlsLink(graph, partner, XlsLoan.Type.MODELED, language);
            // Keyed by loan short name: a modelled loan with the same short name as an existing
            // one replaces it, and loans with a null short name never reach allLoans.
            Map<String, XlsLoan> allLoanMap = new HashMap<String, XlsLoan>();
            //Calculate total limits and allocated values
            BigDecimal existingTotalLimit = BigDecimal.ZERO;
            // Both limit totals are local to this iteration. The allocated values, in contrast,
            // are accumulated onto the partner fields from each collateral of each loan.
            BigDecimal newTotalLimit = BigDecimal.ZERO;
            for (XlsLoan xlsLoan : xlsPartner.existingLoans) {
                existingTotalLimit = existingTotalLimit.add(xlsLoan.limit);
                if (xlsLoan.shortName != null)
                    allLoanMap.put(xlsLoan.shortName, xlsLoan);

                for (XlsCollateral xlsCollateral : xlsLoan.collaterals) {
                    xlsPartner.existingAllocatedValue = xlsPartner.existingAllocatedValue.add(xlsCollateral.allocatedValue);
                }
            }
            for (XlsLoan xlsLoan : xlsPartner.newLoans) {
                newTotalLimit = newTotalLimit.add(xlsLoan.limit);
                if (xlsLoan.shortName != null)
                    allLoanMap.put(xlsLoan.shortName, xlsLoan);

                for (XlsCollateral xlsCollateral : xlsLoan.collaterals) {
                    xlsPartner.newAllocatedValue = xlsPartner.newAllocatedValue.add(xlsCollateral.allocatedValue);
                }
            }

            xlsPartner.allLoans.addAll(allLoanMap.values());
            Collections.sort(xlsPartner.allLoans, XlsLoanUtils.ExportSheetNamingSymbolComparator);
            sheetContext.partners.add(xlsPartner);
        }

        // Example: a total of 1000 with an exchange rate of 25.13 gives 1000 / 25.13 = 39.793...,
        // stored as 39.79 after HALF_UP rounding to two decimals.
        sheetContext.totalAllocatedValueCZK = sumTotalGroupCollateral(totalGroupCollateral);
        // Rate for one EUR, requested with two decimals from RateHelper.
        sheetContext.exchangeRate = RateHelper.getInstance().exchange(BigDecimal.ONE, "EUR", 2);
        sheetContext.totalAllocatedValueEUR = sheetContext.totalAllocatedValueCZK.divide(sheetContext.exchangeRate, 2, RoundingMode.HALF_UP);


        // Filled by both collateral collectors, so it maps each collateral id to every loan that
        // reached it, whether existing or modelled.
        Map<Long, List<BasicLoan>> securedLoansByCollateralId = new HashMap<Long, List<BasicLoan>>();
        // Each collector runs only for its sheet types; otherwise an empty mutable list is used.
        List<Collateral> collateralsByExistingLoans = exportSheetType == ExportSheetEnum.LEGAL || exportSheetType == ExportSheetEnum.BOTH ? getCollateralsFromExistingLoans(existingLoanList, securedLoansByCollateralId) : Lists.newArrayList();
        List<Collateral> collateralsByModelledLoans = exportSheetType == ExportSheetEnum.TOBE || exportSheetType == ExportSheetEnum.BOTH ? getCollateralsFromModelledLoans(modelledLoanList, graph.getModelingEntitiesWhichCreatedTheGraph(), securedLoansByCollateralId) : Lists.newArrayList();

        // Built before the BOTH merge below, so allCollaterals holds the existing collaterals
        // once, not twice.
        List<Collateral> allCollaterals = Lists.newArrayList();
        allCollaterals.addAll(collateralsByExistingLoans);
        allCollaterals.addAll(collateralsByModelledLoans);

        // For BOTH, the new-collateral section also lists the existing collaterals, appended after
        // the modelled ones.
        if (exportSheetType == ExportSheetEnum.BOTH) {
            collateralsByModelledLoans.addAll(collateralsByExistingLoans);
        }

        Map<Long, CollateralAsset.AssetStateInModelingsEnum> assetStatusById = getCollateralStatusByCollateralIdMap(allCollaterals);

        // Starts empty and is only read after the two getCollaterals calls, so any entries in it
        // come from those calls.
        Map<Partner, List<BasicLoan>> otherPartners = new HashMap<Partner, List<BasicLoan>>();
        sheetContext.existingCollaterals = xlsCollateralUtils.getCollaterals(graph.getModelingEntitiesWhichCreatedTheGraph(), collateralsByExistingLoans, assetStatusById, securedLoansByCollateralId, deletedRelationChangeItemsByModelsAndLoans, XlsLoan.Type.EXIST, exportSheetNameByLoanId, language, partners, otherPartners);
        sheetContext.newCollaterals = xlsCollateralUtils.getCollaterals(graph.getModelingEntitiesWhichCreatedTheGraph(), collateralsByModelledLoans, assetStatusById, securedLoansByCollateralId, deletedRelationChangeItemsByModelsAndLoans, XlsLoan.Type.MODELED, exportSheetNameByLoanId, language, partners, otherPartners);

        List<Partner> sortedOtherPartners = new ArrayList<Partner>(otherPartners.keySet());
        Collections.sort(sortedOtherPartners, XlsPartnerUtils.ExportSheetNamingSymbolComparator);
        // Each other partner becomes a row with only a short name, description and loan links. The
        // loan short names come from exportSheetNameByLoanId and are null for loans not named in
        // this run.
        for (Partner otherPartner : sortedOtherPartners) {
            XlsPartner xlsPartner = new XlsPartner();

            xlsPartner.shortName = otherPartner.getExportSheetNamingSymbol();
            xlsPartner.description = otherPartner.getDescription();

            for (BasicLoan loan : otherPartners.get(otherPartner)) {
                XlsLoan xlsLoan = new XlsLoan();

                xlsLoan.shortName = exportSheetNameByLoanId.get(loan.getId());
                xlsLoan.link = new XlsLink(xlsLoan.shortName, loan, language);

                xlsPartner.allLoans.add(xlsLoan);
            }
            Collections.sort(xlsPartner.allLoans, XlsLoanUtils.ExportSheetNamingSymbolComparator);

            sheetContext.otherPartners.add(xlsPartner);
        }




        // Floating collaterals are taken from both lists combined; their assets are gathered into
        // a set, so an asset shared by several collaterals is passed only once.
        List<Collateral> floatingCollaterals = Lists.newArrayList(Collections2.filter(allCollaterals, new Predicate<Collateral>() {
            @Override
            public boolean apply(Collateral input) {
                return input.isFloatingCollateral();
            }
        }));

        Set<CollateralAsset> assets = new HashSet<>();
        for (Collateral collateral : floatingCollaterals) {
            assets.add(collateral.getCollateralAsset());
        }

        // The boolean argument is true only for LEGAL sheets.
        sheetContext.guarantors = xlsGuarantorUtils.getGuarantors(assets, assetStatusById, converterMapByClass, exportSheetType == ExportSheetEnum.LEGAL, language);


        return sheetContext;
    }

    /**
     * Resolves the user name from three sources in turn. When the thread-local context has a user
     * id, that user's login name is used, unless the id is the system user, in which case the name
     * stays null. Without a context or user id, the MDC "userName" value is used. A name that is
     * still null falls back to a system property value.
     */
    public static String getUserLoginName() {
        String userName = null;
        if (MethodExecutionContextTreadLocal.get() != null && MethodExecutionContextTreadLocal.get().getUserId() != null) {
            if (!User.SYSTEM_USER.equals(MethodExecutionContextTreadLocal.get().getUserId())) {
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
                userName = user.getLoginName();
            }
        } else {
            userName = MDC.get("userName");
        }
        if (userName == null) {
            userName = EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getPropertyValueAsString("cscollateral", "serviceParameter", "trnuser");
        }
        return userName;
    }

    /**
     * Merges all loans by partner map into one loan list.
     */
    private List<BasicLoan> getLoanList(Map<Partner, List<BasicLoan>> loansByPartner) {
        List<BasicLoan> result = new ArrayList<BasicLoan>();
        for (Map.Entry<Partner, List<BasicLoan>> entry : loansByPartner.entrySet()) {
            for (BasicLoan loan : entry.getValue()) {
                result.add(loan);
            }
        }
        return result;
    }

    /**
     * Maps every collateral to its asset, keeping nulls and duplicates, and lets the modelling
     * manager return the asset states keyed by id. The input is copied first, and the transformed
     * list is a lazy view over that copy.
     */
    private Map<Long, CollateralAsset.AssetStateInModelingsEnum> getCollateralStatusByCollateralIdMap(List<Collateral> allCollateral) {
        List<CollateralAsset> assetList = Lists.transform(Lists.newArrayList(allCollateral), new Function<Collateral, CollateralAsset>() {
            @Override
            public CollateralAsset apply(Collateral input) {
                return input.getCollateralAsset();
            }
        });

        return modelingManager.getAssetsStatusInModelings(assetList);
    }

    /**
     * Selected partners are put into the map first with empty lists, so each one appears on the
     * sheet even without any loan. Graph loans are then reloaded, terminated ones are dropped, and
     * children of multi-purpose loans may be excluded before the partner and loan filters are
     * applied.
     */
    private Map<Partner, List<BasicLoan>> groupingAndFilterLoans(AllocationGraph graph, PartnerFilter partnerFilter, LoanFilter loanFilter) {
        Map<Partner, List<BasicLoan>> loansByPartner = new HashMap<Partner, List<BasicLoan>>();
        if (partnerFilter != null) {
            for (Long partnerId : (Collection<Long>) (Collection) partnerFilter.getValue()) {
                loansByPartner.put(find(Partner.class, partnerId), Lists.<BasicLoan>newArrayList());
            }
        }

        if (null != graph) {
            List<BasicLoan> loans = graph.getLoans();
            Collections.sort(loans, new Comparator<BasicLoan>() {
                @Override
                public int compare(BasicLoan o1, BasicLoan o2) {
                    // Comparing o2 to o1 and negating gives ascending create time, so loans are
                    // added oldest first. This sorts the list returned by graph.getLoans() in
                    // place.
                    return -1 * o2.getCreateTime().compareTo(o1.getCreateTime());
                }
            });

            for (BasicLoan basicLoan : loans) {
                // reload the loan and exclude terminated loans
                basicLoan = find(BasicLoan.class, basicLoan.getId());
                // Loan state is compared with the exact capitalised string, against the reloaded
                // entity rather than the graph's copy.
                if ("Terminated".equals(basicLoan.getState())) {
                    continue;
                }
                Node loanNode = graph.getNode(basicLoan.getId(), basicLoan.getGraphElement());

                boolean addLoan = true;
                // If the loan is child of another multi-purpose loan, exclude it from sheet when the main debtor of this main loan is part of the selected partners.
                // but if there are pledges in allocation graph - do not ignore it
                if (loanNode != null) {
                    // Traced on the code: a child loan is dropped only when the filter holds the
                    // parent's main debtor and the parent node has at least one loan-collateral
                    // link in the graph. With no partner filter, or a parent without links, the
                    // child is kept.
                    Node mplNode = graph.getParentLoanNode(loanNode, true);
                    if (mplNode != null) {
                        BasicLoan mpl = (BasicLoan) mplNode.getAttribute("graphElementData");
                        mpl = getCrudManager().find(BasicLoan.class, mpl.getId());
                        boolean filterContainsMplsMaindebtor = partnerFilter != null && ((Collection) partnerFilter.getValue()).contains(mpl.getMainDebtor().getPartner().getId());
                        addLoan = !filterContainsMplsMaindebtor || (Lists.newArrayList(graph.getEachLoanCollateralLink(mplNode)).isEmpty());
                    }
                }

                if (addLoan) {
                    addFilteredLoans(basicLoan, partnerFilter, loanFilter, loansByPartner);
                }
            }
        }

        return loansByPartner;
    }

    /**
     * A null or empty filter lets everything through. Otherwise the main debtor's partner id and
     * the loan id must be in their filters. The loan is appended under its main debtor's partner,
     * creating the list when it is missing.
     */
    private void addFilteredLoans(BasicLoan basicLoan, PartnerFilter partnerFilter, LoanFilter loanFilter, Map<Partner, List<BasicLoan>> loansByPartner) {
        Partner partner = basicLoan.getMainDebtor().getPartner();
        if (partnerFilter == null || ((Collection) partnerFilter.getValue()).isEmpty() || ((Collection) partnerFilter.getValue()).contains(partner.getId())) {
            if (loanFilter == null || ((Collection) loanFilter.getValue()).isEmpty() || ((Collection) loanFilter.getValue()).contains(basicLoan.getId())) {
                List<BasicLoan> basicLoans = loansByPartner.get(partner);
                if (basicLoans == null) {
                    basicLoans = Lists.newArrayList();
                    loansByPartner.put(partner, basicLoans);
                }
                basicLoans.add(basicLoan);
            }
        }
    }

    /**
     * A null loan list gives zero without calling the modelling manager. Modelling entities are
     * passed only for modelled coverage, and existing coverage gets null instead.
     */
    private BigDecimal calculateClientCoverage(Collection<BasicLoan> loans, String cluId, Collection<ModelingEntity> modelingEntities, XlsLoan.Type type) {
        if (loans == null) {
            return BigDecimal.ZERO;
        }
        FlushModeType flushMode = getEntityManager().getFlushMode();
        // With COMMIT flush mode, queries run during the calculation do not flush pending changes,
        // such as the naming symbols just set on loans and partners. The previous mode is put back
        // right after the call.
        getEntityManager().setFlushMode(FlushModeType.COMMIT);

        BigDecimal coverage = modelingManager.calculateClientCoverage(loans, cluId, type == XlsLoan.Type.MODELED ? modelingEntities : null, true);

        getEntityManager().setFlushMode(flushMode);

        // The raw coverage is passed through the xlsUtils scaling helper before being stored on
        // the partner row.
        return xlsUtils.scale4NoRoundingToOneOrZero(coverage);
    }

    /**
     * Passes null naming maps, so loans and partners keep the symbols they already carry before
     * naming starts.
     */
    @Override
    public byte[] generateSheet(AllocationGraph item, PartnerFilter partnerFilter, LoanFilter loanFilter, Map<Class, ListExportPropertyValueResolver> converterMapByClass, ExportSheetEnum exportSheetType, String language) {
        return generateSheet(item, partnerFilter, loanFilter, converterMapByClass, exportSheetType, language, null, null);
    }

    @Override
    public byte[] generateSheet(AllocationGraph item, PartnerFilter partnerFilter, LoanFilter loanFilter, Map<Class, ListExportPropertyValueResolver> converterMapByClass, ExportSheetEnum exportSheetType, String language, Map<String, String> loanNamingSymbols, Map<String, String> partnersNamingMap) {
        // The context is fully built before any rendering starts.
        XlsContext sheetContext = generateXlsContext(item, partnerFilter, loanFilter, converterMapByClass, exportSheetType, language, loanNamingSymbols, partnersNamingMap);

        byte[] bytes = XlsGeneratorUtils.generate(sheetContext, TEMPLATE_RESOURCE, language);

        // Clearing is the last step, after the workbook bytes have been produced from the context.
        getCrudManager().clear();

        return bytes;
    }


    /**
     * Returns null for null input. Otherwise it sorts a new list, so the entity's own collection
     * is left in its order, using the same rules as the collateral sort: no asset first, then
     * collateral code, then asset create time.
     */
    private List<LoanCollateralLink> sortLinkByCollateralAsset(Collection<LoanCollateralLink> loanLinks) {
        if (null == loanLinks) {
            return null;
        }

        ArrayList<LoanCollateralLink> list = Lists.newArrayList(loanLinks);
        Collections.sort(list, new Comparator<LoanCollateralLink>() {
            @Override
            public int compare(LoanCollateralLink o1, LoanCollateralLink o2) {
                CollateralAsset asset1 = o1.getCollateral().getCollateralAsset();
                CollateralAsset asset2 = o2.getCollateral().getCollateralAsset();

                if (null != asset1 && null != asset2) {
                    int collateralCodeComparison = 0;

                    try {
                        collateralCodeComparison = asset1.getCollateralTypeSettings().getCollateralCode().compareTo(asset2.getCollateralTypeSettings().getCollateralCode());
                    } catch (NullPointerException e) {
                        logger.error(e.getMessage(), e);
                    }

                    if (collateralCodeComparison == 0) {
                        return asset1.getCreateTime().compareTo(asset2.getCreateTime());
                    } else {
                        return collateralCodeComparison;
                    }
                }
                if (null == asset1 && null != asset2) {
                    return -1;
                }
                if (null != asset1 && null == asset2) {
                    return 1;
                }
                return 0;
            }
        });

        return list;
    }


    /**
     * Keeps only loans whose state is exactly "active", and only for BOTH or LEGAL sheets; for
     * other types the result is empty. A partner without a matching loan gets no key, including
     * partners seeded with empty lists by the partner filter.
     */
    private Map<Partner, List<BasicLoan>> existingLoanFilter(Map<Partner, List<BasicLoan>> data, ExportSheetEnum exportSheetType) {
        Map<Partner, List<BasicLoan>> result = new HashMap<Partner, List<BasicLoan>>();
        for (Map.Entry<Partner, List<BasicLoan>> entry : data.entrySet()) {
            for (BasicLoan loan : entry.getValue()) {
                if (exportSheetType != ExportSheetEnum.BOTH && exportSheetType != ExportSheetEnum.LEGAL) {
                    continue;
                }

                if (!loan.getState().equals("active")) {
                    continue;
                }

                if (result.get(entry.getKey()) == null) {
                    result.put(entry.getKey(), new ArrayList<BasicLoan>());
                }
                result.get(entry.getKey()).add(loan);
            }
        }
        return result;
    }

    /**
     * Keeps every loan, whatever its state, but only for BOTH or TOBE sheets. Partners with empty
     * lists get no key, so lookups for them return null.
     */
    private Map<Partner, List<BasicLoan>> modelledLoanFilter(Map<Partner, List<BasicLoan>> data, ExportSheetEnum exportSheetType) {
        Map<Partner, List<BasicLoan>> result = new HashMap<Partner, List<BasicLoan>>();
        for (Map.Entry<Partner, List<BasicLoan>> entry : data.entrySet()) {
            for (BasicLoan loan : entry.getValue()) {
                if (exportSheetType != ExportSheetEnum.BOTH && exportSheetType != ExportSheetEnum.TOBE) {
                    continue;
                }

                if (result.get(entry.getKey()) == null) {
                    result.put(entry.getKey(), new ArrayList<BasicLoan>());
                }
                result.get(entry.getKey()).add(loan);
            }
        }
        return result;
    }
}
