/*
 * Turns loans into XlsLoan rows, each holding XlsCollateral rows, for a spreadsheet export.
 * getLoans sorts the loans and, for each one, gathers collateral data beans through xlsUtils.
 * These come from collateral links and, for the modeled view, also from relation change items. The
 * beans are then ordered, and one XlsCollateral is filled per bean from the asset, which is found
 * again by id. The type argument selects existing or modeled values for limits, allocated values,
 * LTV and cross-collateral checks. A caller-supplied totalGroupCollateral list, when given,
 * receives every allocated value as a side output.
 */
package cz.talberia.colmanejb.sheetGenerator;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.description.AssetDescriptionManager;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsCollateral;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLink;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

/**
 * The Class XlsLoanUtils.
 *
 */
@Stateless
@LocalBean
public class XlsLoanUtils  extends AbstractManager {

    @EJB
    private XlsUtils xlsUtils;
    
	@EJB
	private AssetDescriptionManager assetDescriptionManager;
	
	/**
	 * Always returns at least one XlsLoan: a null or empty loan list yields a single blank row. A
	 * loan id missing from exportSheetNameByLoanId gives a null shortName.
	 */
	public List<XlsLoan> getLoans(
			List<BasicLoan> loans, 
			XlsLoan.Type type, 
			Map<Long, List<RelationChangeItem>> deletedRelationChangeItemsByModelsAndLoans, 
			Set<ModelingEntity> modelings, 
			List<BigDecimal> totalGroupCollateral, 
			Map<Long, String> exportSheetNameByLoanId,
			String language, Partner partner) {
		
	    List<XlsLoan> xlsLoanList = new ArrayList<XlsLoan>();

	    if (null == loans) {
	    	xlsLoanList.add(new XlsLoan());
	    	return xlsLoanList;
	    }
	    // Rows follow the order the list has after XlsUtils.sortLoan.
	    XlsUtils.sortLoan(loans);
	
	    for (BasicLoan loan : loans) {
	    	XlsLoan xlsLoan = new XlsLoan();
	    	xlsLoan.shortName = exportSheetNameByLoanId.get(loan.getId());
	        xlsLoan.description = loan.getDescription();
	        xlsLoan.link = new XlsLink(xlsLoan.shortName, loan, language, type);
	        // The modeled view uses the modelled limit and falls back to the current limit when
	        // that is null; every other type uses the current limit.
	        xlsLoan.limit = XlsLoan.Type.MODELED == type ? (loan.getModelledLimit() == null ? loan.getCurrentLimit() : loan.getModelledLimit()) : loan.getCurrentLimit();
	        // Beans are held in a Set, so relation-change beans equal to link beans are not added
	        // twice.
	        Set<CollateralDataBean> collateralDataBeanToShow = xlsUtils.generateCollateralDataBeansFromLCL(loan.getLoanCollateralLinks(), deletedRelationChangeItemsByModelsAndLoans, type, partner);
	        if (type == XlsLoan.Type.MODELED) {
	        	collateralDataBeanToShow.addAll(xlsUtils.generateCollateralDataBeansFromRCI(modelings, loan.getRelationChangeItems()));
	        }

	        // A loan without collateral still gets a row, with LTV zero and no collateral lines.
	        if (collateralDataBeanToShow.isEmpty()) {
	        	xlsLoan.ltvPerFacility = BigDecimal.ZERO;
	        	xlsLoanList.add(xlsLoan);
	        	continue;
	        }
	        List<CollateralDataBean> sortedCollaterals = Lists.newArrayList(collateralDataBeanToShow);
	        // Beans without an asset come first, then ascending collateral code, and for equal
	        // codes the newer createTime comes first. Example: codes B and A put A first; two C
	        // codes put the later-created one first. A missing type setting or code throws inside
	        // the comparison; the exception is logged and the pair falls through to the createTime
	        // rule.
	        Collections.sort(sortedCollaterals, new Comparator<CollateralDataBean>() {
	            @Override
	            public int compare(CollateralDataBean o1, CollateralDataBean o2) {
	                CollateralAsset asset1 = o1.getCollateral().getCollateralAsset();
	                CollateralAsset asset2 = o2.getCollateral().getCollateralAsset();
	                if (null != asset1 && null != asset2) {
	                	int collateralCodeComparison = 0;
	                    try {
	                    	collateralCodeComparison = asset1.getCollateralTypeSettings().getCollateralCode().compareTo(asset2.getCollateralTypeSettings().getCollateralCode());
						} catch (NullPointerException nullPointerException) {
							CollateralOverviewSheetGeneratorManagerBean.logger.error(nullPointerException.getMessage(), nullPointerException);
						}
	                    if (collateralCodeComparison == 0) {
	                        return -1 * asset1.getCreateTime().compareTo(asset2.getCreateTime());
	                    } else {
	                        return collateralCodeComparison;
	                    }
	                } else if (null == asset1 && null != asset2) {
	                	return -1;
	                } else if (null != asset1 && null == asset2) {
	                	return 1;
	                } else {
	                	return 0;
	                }
	            }
	        });
	
	        for (CollateralDataBean collateralDataBean : sortedCollaterals) {
	            Collateral collateral = collateralDataBean.getCollateral();
	            // The asset is found again by id and unproxied. A bean without an asset still
	            // yields a row, with an empty provider, zero allocated value and cross collateral
	            // NO.
	            CollateralAsset asset = null == collateral.getCollateralAsset() ? null : find(CollateralAsset.class, collateral.getCollateralAsset().getId());
	            asset = null == asset ? null : EntityUtil.unproxy(asset);
	
	            XlsCollateral xlsCollateral = new XlsCollateral();
	            // ID
	            // Code and description
	            // Lender
	            // AllocatedValue
	            // LimitPercentage
	            // ValidTo
	            // Total Group Collateral
	            // Cross collateral
	            // Security provider
	
	            if (null != asset) {
		            xlsCollateral.assetId = asset.getAssetId();
		            if (null != asset.getCollateralTypeSettings()) {
		                xlsCollateral.code = asset.getCollateralTypeSettings().getCollateralCode();
		                // EN in any case picks the English description, and anything else the
		                // default description.
		                if ("EN".equalsIgnoreCase(language)) {
		                    xlsCollateral.type = asset.getCollateralTypeSettings().getCodeFormDescriptionEN();
		                } else {
		                	xlsCollateral.type = asset.getCollateralTypeSettings().getCodeFormDescription();
		                }
		            }
	            }
	            xlsCollateral.provider = null == asset ? "" : xlsUtils.getCollateralProvider(collateral.getCollateralAsset());
	            // The lender is the fixed text CS for every collateral.
	            xlsCollateral.lender = "CS";
	            xlsCollateral.allocatedValue = null == asset ? BigDecimal.ZERO : xlsUtils.getAllocatedValue(collateral.getCollateralAsset(), loan, modelings, type);
	            // A limit percentage is shown only for bills of exchange, guarantees and financial
	            // guarantees. Matching is by exact class through Hibernate.getClass, so subclasses
	            // of those types get null like every other asset.
	            xlsCollateral.limitPercentage = null == asset || asset.getLimitPercentage() == null
	                                            || (!Hibernate.getClass(asset).equals(BillOfExchangeAsset.class)
	                                            && !Hibernate.getClass(asset).equals(GuaranteeAsset.class)
	                                            && !Hibernate.getClass(asset).equals(FinancialGuaranteeAsset.class)) ?  null : asset.getLimitPercentage();
	            xlsCollateral.validTo = collateral.getValidTo() == null ? null : collateral.getValidTo();
	            // The caller's list collects allocated values across every loan and collateral
	            // processed with it, including the zeros of asset-less beans.
	            if (totalGroupCollateral != null) {
	            	totalGroupCollateral.add(xlsCollateral.allocatedValue);
	            }
	            // Modelings are passed for every type except EXIST, which passes null.
	            xlsCollateral.crossCollateral = null == asset ? "NO" : xlsUtils.isCrossCollateral(asset, XlsLoan.Type.EXIST != type ? modelings : null);            
	            // Only functional units take a comment from their property certificates; a unit
	            // without certificates and every other asset start from an empty comment.
	            if (null != asset && Hibernate.getClass(asset).equals(FunctionalUnit.class)) {
		            FunctionalUnit fu = find(FunctionalUnit.class, collateral.getCollateralAsset().getId());
		            
		            if (fu.getPropertyCertificates().isEmpty()) {
		            	xlsCollateral.comment = "";
		            } else {
		            	xlsCollateral.comment = assetDescriptionManager.getPropertyCertificates(fu.getPropertyCertificates());
		            }
	            } else {
	        		xlsCollateral.comment = "";
	        	}
	            // Asset name append
	            if (null != asset && null != asset.getAssetName() && !asset.getAssetName().isEmpty()) {
	            	// A non-empty asset name becomes the whole comment when the comment is empty,
	            	// and is otherwise appended after a newline below the certificate text.
	            	xlsCollateral.comment = xlsCollateral.comment.isEmpty() ? asset.getAssetName() : xlsCollateral.comment.concat("\n").concat(asset.getAssetName());
	            }
	            // LTV is computed from loan, modelings and type, not from the current collateral,
	            // and is assigned on each iteration for loans with at least one collateral.
	            xlsLoan.ltvPerFacility = xlsUtils.getLTV(loan, modelings, type);
	            xlsLoan.collaterals.add(xlsCollateral);
	        }
	        xlsLoanList.add(xlsLoan);
	    }
	
        if (xlsLoanList.isEmpty()) {
        	xlsLoanList.add(new XlsLoan());
        }
	    return xlsLoanList;
	}

    /**
     * Orders rows by shortName; both rows must have a non-null shortName, otherwise compareTo
     * throws.
     */
    public static final Comparator<XlsLoan> ExportSheetNamingSymbolComparator = new Comparator<XlsLoan>() {
        @Override
        public int compare(XlsLoan p1, XlsLoan p2) {
            return p1.shortName.compareTo(p2.shortName);
        }
    };
}
