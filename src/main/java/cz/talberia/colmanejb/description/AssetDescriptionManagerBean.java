/*
 * Builds a display text for a collateral asset from its type-settings code-form description in
 * English or the default language, its asset id, the distinct agreement numbers of its collaterals
 * in parentheses and, for functional units, its property certificate numbers grouped by cadastre
 * territory. Before reading lazy associations it loads the missing ones through the crud manager
 * by id with joins and copies them onto the given instance, leaving transient or already loaded
 * ones alone. DescriptionManagerHelperBean.getValue formats the parts, and the helper bean
 * supplies Czech display names of cadastre territories.
 */
package cz.talberia.colmanejb.description;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colmanapi.description.AssetDescriptionManager;
import cz.talberia.colmanapi.description.DescriptionManagerHelper;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

/**
 * {@link AssetDescriptionManager} implementation
 * 
 */
@Stateless
public class AssetDescriptionManagerBean implements AssetDescriptionManager {

	
	@EJB
	private CrudManager crudManager;
	@EJB
	private DescriptionManagerHelper descriptionManagerHelper;
	
	
	public String calculateDescription(CollateralAsset asset, String language, boolean onlyActives) {
		// Fills the lazy type settings and collaterals first, so the initialization checks below
		// can pass.
		fetchAsset(asset);
		StringBuffer sb = new StringBuffer("");
		// An unloaded or null settings association adds no code part, so the text then starts with
		// " - Id:".
		if(Hibernate.isInitialized(asset.getCollateralTypeSettings()) && asset.getCollateralTypeSettings()!=null){
			String codeFromDescription = null;
			// Any language other than "EN", ignoring case, including null, selects the default
			// description.
			if("EN".equalsIgnoreCase(language)){
				codeFromDescription = asset.getCollateralTypeSettings().getCodeFormDescriptionEN();
			} else {
				codeFromDescription = asset.getCollateralTypeSettings().getCodeFormDescription();
			}
			sb.append(DescriptionManagerHelperBean.getValue(codeFromDescription));
		}
		
		sb.append(" - Id:").append(DescriptionManagerHelperBean.getValue(asset.getAssetId()))
			.append(getAgreementNumbers(asset.getCollaterals(), onlyActives));
		 // The instanceof check is made on the object getImplementation returns, not on the
		 // original reference.
		 asset = CollateralAssetBatchHelper.getImplementation(asset);
		
		if (asset instanceof FunctionalUnit) {
			// The text built so far is passed in and the certificate part is appended after it.
			sb = new StringBuffer(calculateDescription(sb.toString(), (FunctionalUnit) asset).toString());
		}
		return sb.toString();
	}

	
	
	@Override
	public String calculateDescription(CollateralAsset asset, String language) {
		// With false, agreement numbers of every collateral not marked for termination are listed,
		// whatever its state.
		return calculateDescription(asset, language, false);
	}

	
    private String calculateDescription(String description, FunctionalUnit asset) {
    	fetchPropertyCertificates(asset);
    	return DescriptionManagerHelperBean.getValue("", description)
    			+ DescriptionManagerHelperBean.getValue(", ", getPropertyCertificates(asset.getPropertyCertificates()));
    }	

	private FunctionalUnit fetchPropertyCertificates(FunctionalUnit asset) {
		// A null id means the instance is not yet stored, so there is nothing to query by.
		if (asset.getId() == null || Hibernate.isInitialized(asset.getPropertyCertificates())){
		    //already fetched or transient instance
		    return asset;
		}
		
		Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entityId", asset.getId());
		
		List<Join> joins = Lists.newArrayList(new Join("propertyCertificates"));
		
		// Queries the functional unit by id with its certificates joined; only the certificate set
		// is copied onto the given instance.
		List<FunctionalUnit> entities = crudManager.findByExpression(FunctionalUnit.class, filter, null, params, joins, null, null, false);
		// If no row is found the certificates stay unloaded, and getPropertyCertificates then
		// yields an empty string.
		if (CollectionUtils.isNotEmpty(entities)){
		    asset.setPropertyCertificates(entities.get(0).getPropertyCertificates());
		}
		
		return asset;
	}

	/**
	 * 
	 * @param collaterals
	 * @param existing - if true, only activated or preactivated collaterals are listed,
	 *                   otherwise all collaterals not marked for termination
	 */
	private String getAgreementNumbers(Set<Collateral> collaterals, boolean existing) {
		String result = "";
		if(CollectionUtils.isNotEmpty(collaterals)) {
			StringBuilder sb = new StringBuilder("");
			boolean showCollateral = false;
			Set<String> agreementNumbers = Sets.newHashSet();
			for(Collateral collateral : collaterals) {
			    // With existing true the state must be exactly "activated" or "preactivated".
			    if (existing){
			        showCollateral = "activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState());
			    }
			    else {                       
			        showCollateral = !collateral.isMarkedForTermination();
			    }
			
				// A number shared by several collaterals is listed once; the order follows the
				// iteration order of the collateral set.
				if(showCollateral && StringUtils.isNotEmpty(collateral.getAgreementNumber()) && !agreementNumbers.contains(collateral.getAgreementNumber())) {
					if(sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(collateral.getAgreementNumber());
					agreementNumbers.add(collateral.getAgreementNumber()); // for avoiding duplicates
				}
			}
			if(sb.length() > 0) {
				// E.g. numbers "A1" and "B2" give " (A1, B2) " with a space on both sides; with
				// none shown the result is an empty string.
				result = " (" + sb.toString() + ") ";
			}
		}
		
		return result;
	}
	
@Override
	public String getPropertyCertificates(Set<PropertyCertificate> propertyCertificates) {
		StringBuilder sb = new StringBuilder("");
		PropertyCertificate propertyCertificate;
		// An unloaded or empty set gives an empty string, so no lazy load is started here.
		if (Hibernate.isInitialized(propertyCertificates) && CollectionUtils.isNotEmpty(propertyCertificates)) {
		    List<PropertyCertificate> list = Lists.newArrayList(propertyCertificates); 
		    // Sorting places each territory's certificates next to each other, which the loop
		    // needs so that each territory is named once.
		    sortPropertyCertificate(list);
		    propertyCertificate = list.get(0);
		    Set<String> certificateNumberSet = Sets.newHashSet();
    		// Seeding with the first sorted territory means no territory is closed before the
    		// first group.
    		String oldCadasTerritory = propertyCertificate.getCadastreTerritory();
    		sb.append("LV ");
    		for (int i = 0; i < list.size(); i++) {
    			propertyCertificate = list.get(i);
    			// A certificate is listed only when its territory is non-null. Otherwise it is
    			// skipped and the tracked territory is kept.
    			if (propertyCertificate.getCadastreTerritory() != null) {
    				// On a change of territory the previous group ends with its Czech display name
    				// and a new "LV " group starts; the number set is cleared so a number may
    				// appear again under another territory.
    				if (oldCadasTerritory != null && !oldCadasTerritory.equals(propertyCertificate.getCadastreTerritory())) {
                        sb.append(" katastr ").append(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreTerritory", oldCadasTerritory));
    					sb.append(", LV ");
    					certificateNumberSet.clear();
    				}
    				// Numbers are deduplicated within a group, and ", " is written only from the
    				// second distinct number on; e.g. numbers 5, 5, 7 in territory T1 and 9 in T2
    				// give "LV 5, 7 katastr <T1 name>, LV 9 katastr <T2 name>".
    				if (!certificateNumberSet.contains(propertyCertificate.getOwnershipCertificateNumber())) {
    					certificateNumberSet.add(propertyCertificate.getOwnershipCertificateNumber());
    					if (certificateNumberSet.size() > 1) {
    						sb.append(", ");
    					}
    					sb.append(DescriptionManagerHelperBean.getValue(propertyCertificate.getOwnershipCertificateNumber()));
    				}
    				oldCadasTerritory = propertyCertificate.getCadastreTerritory();
    			}
    		}
    		// Closes the last group; if every territory is null, nothing is listed and the result
    		// is just "LV ".
    		if (oldCadasTerritory != null) {
                sb.append(" katastr ").append(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreTerritory", oldCadasTerritory));
    		}
		}
		
		return sb.toString();
	}

	private List<PropertyCertificate> sortPropertyCertificate(List<PropertyCertificate> propertyCertificates) {
        Collections.sort(propertyCertificates, new Comparator<PropertyCertificate>() {
            @Override
                public int compare(PropertyCertificate one, PropertyCertificate two) {
                // Entries without a territory sort by their certificate number, and a pair with a
                // null key compares as equal.
                String oneKey = one.getCadastreTerritory() == null ? one.getOwnershipCertificateNumber(): one.getCadastreTerritory();
                String twoKey = two.getCadastreTerritory() == null ? two.getOwnershipCertificateNumber(): two.getCadastreTerritory();
                if(oneKey != null && twoKey != null) {
                    return oneKey.compareTo(twoKey);
                }
                return 0;
            }
        });
        return propertyCertificates;
	}
	
	
	@Override
	public CollateralAsset fetchAsset(CollateralAsset asset) {
		boolean typeSettingsOk = Hibernate.isInitialized(asset.getCollateralTypeSettings());
		boolean collateralsOK = Hibernate.isInitialized(asset.getCollaterals());
		// Returns the asset unchanged when it is transient or both associations are already
		// loaded.
		if (asset.getId() == null || typeSettingsOk && collateralsOK){
		    //already fetched or transient instance
		    return asset;
		}
		
		Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("assetId", asset.getId());
		
		// Only the unloaded associations are joined and later copied back, so associations already
		// loaded on the given instance are kept.
		List<Join> joins = Lists.newArrayList();
		if (!typeSettingsOk){
		    joins.add(new Join("collateralTypeSettings"));
		}
		if (!collateralsOK){
		    joins.add(new Join("collaterals"));
		}
		
		List<CollateralAsset> entities = crudManager.findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
		// If the asset is not found, the given instance is returned unchanged.
		if (CollectionUtils.isNotEmpty(entities)){
		    if (!typeSettingsOk){
		        asset.setCollateralTypeSettings(entities.get(0).getCollateralTypeSettings());
		    }
		    if (!collateralsOK){
		        asset.setCollaterals(entities.get(0).getCollaterals());
		    }
		}
		
		return asset;
	}
	
	
}
