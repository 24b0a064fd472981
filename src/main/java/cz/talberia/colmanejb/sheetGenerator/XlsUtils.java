/*
 * Supplies the helper calls used to fill the collateral overview report: ordering loans, turning
 * export values into text, and deriving each asset's status, provider names, allocated value,
 * cross-collateral flag and loan-to-value ratio. Entities are reloaded through find, and figures
 * come from the injected result provider factory, asset manager and modeling manager. XlsLoan.Type
 * selects the existing (legal) view or the modeled view, and the provider factory and modeling
 * manager get the modeling entities only for MODELED. Two builders turn relation change items or
 * loan-collateral links into CollateralDataBean rows, skipping collaterals that are terminated or
 * marked for termination.
 */
package cz.talberia.colmanejb.sheetGenerator;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.allocation.LegalResultProvider;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.allocation.graph.ResultProviderFactory;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;

import hu.appello.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

/**
 * Collateral Overview Sheet Generator and FURefresh reports utilities manager
 */
@Stateless
@LocalBean
public class XlsUtils extends AbstractManager {


    /**
     * Supplies the allocation result provider used by getAllocatedValue, chosen by whether
     * modeling entities are passed.
     */
    @EJB
    private ResultProviderFactory resultProviderFactory;


    /**
     * Answers the cross-collateral question for isCrossCollateral.
     */
    @EJB
    private CollateralAssetManager collateralAssetManager;


    /**
     * Loads the latest loan allocation result that getLTV divides.
     */
    @EJB
    private ModelingManager modelingManager;


    /**
     * Clamp bounds for scale4NoRoundingToOneOrZero, so a ratio that is neither exactly zero nor
     * exactly one never shows as 0.0000 or 1.0000.
     */
    private static final BigDecimal BD_9999 = BigDecimal.valueOf(0.9999);
    private static final BigDecimal BD_0001 = BigDecimal.valueOf(0.0001);

    /**
     * Sort loan by exportSheetNamingSymbol
     * @param loans collection to sort
     * @return the same list, sorted in place
     */
    public static List<BasicLoan> sortLoan(List<BasicLoan> loans) {
	if (null == loans)
	    return null;

	// Loans with a naming symbol come first in natural string order. Loans without one, and null
	// elements, compare equal and stay in their original relative order because Collections.sort
	// is stable. For example, symbols B, none, A sort to A, B, none.
	Collections.sort(loans, new Comparator<BasicLoan>() {
	    public int compare(BasicLoan o1, BasicLoan o2) {
		if ((null != o1 && null != o1.getExportSheetNamingSymbol()) || (null != o2 && null != o2.getExportSheetNamingSymbol())) {
		    if (null != o1 && null != o1.getExportSheetNamingSymbol()) {
			if (null != o2 && null != o2.getExportSheetNamingSymbol())
			    return o1.getExportSheetNamingSymbol().compareTo(o2.getExportSheetNamingSymbol());
			else
			    return -1;
		    } else { // o2 is not null
			// Reached only when o1 has no symbol and o2 has one, so o1 goes after o2.
			return 1;
		    }
		} else
		    return 0;
	    }

	});

	return loans;

    }

    /**
     * Format string value to mapped value
     * @param clazz
     * @param entity
     * @param converterMapByClass
     * @param field
     * @param value
     * @return
     */
    public String getMappedValue(Class clazz, BaseEntity entity, final Map<Class, ListExportPropertyValueResolver> converterMapByClass, final String field,
	    final String value) {
	// A null map returns the input unchanged. This check comes before the null-value check, so a
	// null value with a null map yields null rather than "".
	if (converterMapByClass == null) {
	    return value;
	}

	String result;
	if (value == null) {
	    return "";
	}
	ListExportPropertyValueResolver converter = converterMapByClass.get(clazz);

	if (converter == null) {
	    return "";
	}

	result = null;
	try {
	    // Any exception from the converter is logged and leaves result null, so the method then
	    // returns "".
	    ListExportPropertyValue<Serializable> listExportValue = converter.getListExportValue(entity, field, value);
	    if (listExportValue == null || listExportValue.getValue() == null) {
		return "";
	    }
	    result = listExportValue.getValue().toString();
	} catch (Exception e) {
	    CollateralOverviewSheetGeneratorManagerBean.logger.warn("Cannot Convert Value!", e);
	}
	return StringUtils.isEmpty(result) ? "" : result;
    }

    /**
     * Calculate status
     * @param asset
     * @param collateralStatusById
     * @param type
     * @return
     */
    public String calculateStatus(CollateralAsset asset, Map<Long, CollateralAsset.AssetStateInModelingsEnum> collateralStatusById, XlsLoan.Type type) {
	// The EXIST view always reports EXISTING. The modeled view uses the asset's modeled state and
	// falls back to EXISTING when the map has no entry for its id.
	if (type != XlsLoan.Type.EXIST && collateralStatusById.get(asset.getId()) != null) {
	    return collateralStatusById.get(asset.getId()).getStatus();
	}
	return CollateralAsset.AssetStateInModelingsEnum.EXISTING.getStatus();

    }

    /**
     * Get Collateral provider for asset
     * @param asset
     * @return
     */
    public String getCollateralProvider(CollateralAsset asset) {
	List<Partner> partnersList = new ArrayList<>();
	List<CollateralProvider> collateralProviders = new ArrayList<>();
	// The asset and each of its collaterals are reloaded by id, so providers are read from the
	// found entities and not from the instances passed in.
	CollateralAsset foundAsset = find(CollateralAsset.class, asset.getId());
	for (Collateral collateral : foundAsset.getCollaterals()) {
	    collateral = find(Collateral.class, collateral.getId());
	    for (CollateralProvider collateralProvider : collateral.getCollateralProviders()) {
		collateralProviders.add(collateralProvider);
	    }
	}

	for (CollateralProvider provider : collateralProviders) {
	    // Both the partner and the SJM partner of each provider are collected. The contains check
	    // uses equals, so a partner reached through several collaterals is listed once.
	    if (null != provider.getPartner() && !partnersList.contains(provider.getPartner()))
		partnersList.add(provider.getPartner());
	    if (null != provider.getSjmPartner() && !partnersList.contains(provider.getSjmPartner()))
		partnersList.add(provider.getSjmPartner());

	}

	// Sorts by unified name with partners that have no name placed last. This is the same null
	// ordering as sortLoan.
	Collections.sort(partnersList, new Comparator<Partner>() {
	    public int compare(Partner o1, Partner o2) {
		if ((null != o1 && null != o1.getUnifiedName()) || (null != o2 && null != o2.getUnifiedName())) {
		    if (null != o1 && null != o1.getUnifiedName()) {
			if (null != o2 && null != o2.getUnifiedName())
			    return o1.getUnifiedName().compareTo(o2.getUnifiedName());
			else
			    return -1;
		    } else {// o2 is not null
			return 1;
		    }
		}
		return 0;
	    }

	});

	StringBuilder providerNameBuilder = new StringBuilder();
	for (Partner i : partnersList) {
	    // Names are joined with "; ". For example, partners B and A give "A; B", and no providers
	    // give "".
	    providerNameBuilder.append(0 != providerNameBuilder.length() ? "; " : "").append(i.getUnifiedName());
	}
	return providerNameBuilder.toString();

    }

    /**
     * Get allocated value
     * @param asset
     * @param basicLoan
     * @param modelingEntities
     * @param type
     * @return
     */
    @SuppressWarnings("rawtypes")
    public BigDecimal getAllocatedValue(CollateralAsset asset, BasicLoan basicLoan, Set<ModelingEntity> modelingEntities, XlsLoan.Type type) {
	// The factory gets the modeling entities only for MODELED. The provider call itself always
	// receives them.
	AllocationResultProvider provider = resultProviderFactory.getResultProvider(type == XlsLoan.Type.MODELED ? modelingEntities : null);
	LoanAssetAllocationResult loanAssetAllocationResult = provider.getResultForExportSheet(find(CollateralAsset.class, asset.getId()), basicLoan, modelingEntities);
	// A modeled export with no modeled result falls back to the legal result for the same asset
	// and loan.
	if (type == XlsLoan.Type.MODELED && loanAssetAllocationResult == null)
	    loanAssetAllocationResult = new LegalResultProvider().getResultForExportSheet(find(CollateralAsset.class, asset.getId()), basicLoan, modelingEntities);
	// The value is rounded to whole units HALF_UP, so 1234.5 becomes 1235. When neither provider
	// has a result the value is zero.
	return loanAssetAllocationResult == null ? BigDecimal.ZERO : loanAssetAllocationResult.getAllocatedValueBCCY().setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Check if collateralAsset has cross collateral
     * @param collateralAsset
     * @param modelingEntities
     * @return cross collateral
     */
    public String isCrossCollateral(CollateralAsset collateralAsset, Set<ModelingEntity> modelingEntities) {
	boolean hasCrossCollateral = collateralAssetManager.hasCrossCollateral(collateralAsset, modelingEntities);
	return hasCrossCollateral ? "YES" : "NO";
    }

    /**
     * Get LTV value
     * @param loan
     * @param modelingEntities
     * @param type
     * @return
     */
    public BigDecimal getLTV(BasicLoan loan, Collection<ModelingEntity> modelingEntities, XlsLoan.Type type) {
	// The flush mode is COMMIT while the allocation result is loaded, so the query does not
	// trigger an automatic flush of pending changes. The previous mode is restored on both return
	// paths.
	FlushModeType flushMode = getEntityManager().getFlushMode();
	getEntityManager().setFlushMode(FlushModeType.COMMIT);
	LoanAllocationResult loanAllocationResult = modelingManager.getLatestAllocationResultFromCos(loan, type == XlsLoan.Type.MODELED ? modelingEntities : null,
		LoanAllocationResult.class);
	// The result is zero when there is no allocation result, when the loan is secured from MPL, or
	// when the loan's risk value is zero.
	if (loanAllocationResult != null && !loanAllocationResult.getIsSecuredFromMPL() && loan.getRiskValueBCCY().compareTo(BigDecimal.ZERO) != 0) {
	    // The numerator is set to scale 6 before dividing by the result's risk value. For example,
	    // 750 covered out of 1000 gives 0.75, which is returned as 0.7500.
	    BigDecimal result = NullSafeBigDecimalMethod.divideWithNullHandling(loanAllocationResult.getCoveredRiskValueBCCY().setScale(6), loanAllocationResult.getRiskValueBCCY(), BigDecimal.ZERO);
	    getEntityManager().setFlushMode(flushMode);
	    return scale4NoRoundingToOneOrZero(result);
	}
	getEntityManager().setFlushMode(flushMode);
	return BigDecimal.ZERO;
    }

    /**
     * Return the supplied value scaled to 4 decimal places (HALF_UP).
     * Null or zero gives zero, exactly one stays one, other values are clamped to [0.0001; 0.9999].
     * */
    public BigDecimal scale4NoRoundingToOneOrZero(BigDecimal bigDecimal) {
	// Worked examples: 0.12345 gives 0.1235, 0.99995 and 1.2 give 0.9999, and 0.00004 and negative
	// values give 0.0001.
	if(bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
	    if(bigDecimal.compareTo(BigDecimal.ONE) == 0) return BigDecimal.ONE;
	    if(bigDecimal.compareTo(BD_9999) >= 0) return BD_9999;
	    if(bigDecimal.compareTo(BD_0001) <= 0) return BD_0001;

	    return bigDecimal.setScale(4, RoundingMode.HALF_UP);
	}
	return BigDecimal.ZERO;
    }

    /**
     * Generate CollateralDataBeans from relationChangeItems set
     * @param modelingEntities
     * @param relationChangeItems
     * @return
     */
    public List<CollateralDataBean> generateCollateralDataBeansFromRCI(Collection<ModelingEntity> modelingEntities, Collection<RelationChangeItem> relationChangeItems) {
	List<CollateralDataBean> result = new ArrayList<>();

	if (relationChangeItems == null) {
	    return result;
	}
	for (RelationChangeItem relationChangeItem : relationChangeItems) {
	    // Only items with change type "created" produce rows, and any other change type is
	    // skipped.
	    if (!"created".equals(relationChangeItem.getChangeType())) {
		continue;
	    }
	    if (!Collateral.States.TERMINATED.getText().equals(relationChangeItem.getCollateral().getState()) && !relationChangeItem.getCollateral().isMarkedForTermination()) {
		// Items whose model is not among the given modeling entities are ignored. Because the
		// result is a list, repeated collaterals are kept.
		if (!modelingEntities.contains(relationChangeItem.getModel())) {
		    continue;
		}
		Collateral collateral = relationChangeItem.getCollateral();
		result.add(new CollateralDataBean(collateral, relationChangeItem.getBasicLoan()));
	    }
	}
	return result;
    }

    /**
     * Generate CollateralDataBeans from loanCollateralLinks set
     * @param loanCollateralLinks
     * @param deletedRelationChangeItemsByModelsAndLoans
     * @param type
     * @param partner
     * @return
     */
    public Set<CollateralDataBean> generateCollateralDataBeansFromLCL(Collection<LoanCollateralLink> loanCollateralLinks,
	    Map<Long, List<RelationChangeItem>> deletedRelationChangeItemsByModelsAndLoans, XlsLoan.Type type, Partner partner) {
	// The result is a set, so links that yield equal CollateralDataBean values collapse into one
	// row.
	Set<CollateralDataBean> result = Sets.newHashSet();

	if (loanCollateralLinks == null) {
	    return result;
	}

	for (LoanCollateralLink loanCollateralLink : loanCollateralLinks) {
	    Collateral collateral = loanCollateralLink.getCollateral();
	    if (!Collateral.States.TERMINATED.getText().equals(collateral.getState()) && !collateral.isMarkedForTermination()) {
		// Deleted relation items are keyed by loan id. They are consulted only for the MODELED
		// view, so the EXIST view keeps every link that is still active.
		List<RelationChangeItem> deletedRelationChangeItems = deletedRelationChangeItemsByModelsAndLoans.get(loanCollateralLink.getLoan().getId());
		boolean addNeeded = true;
		if (type == XlsLoan.Type.MODELED && !CollectionUtils.isEmpty(deletedRelationChangeItems)) {
		    for (RelationChangeItem rci : deletedRelationChangeItems) {
			// A link is dropped when a deleted item for the same partner's model names the same
			// loan and the same collateral.
			if (partner.getId().equals(rci.getModel().getPartner().getId()) && rci.getBasicLoan().equals(loanCollateralLink.getLoan())
				&& rci.getCollateral().equals(loanCollateralLink.getCollateral())) {
			    addNeeded = false;
			}
		    }
		}
		if (addNeeded) {
		    result.add(new CollateralDataBean(loanCollateralLink.getCollateral(), loanCollateralLink.getLoan()));
		}
	    }
	}
	return result;
    }
}
