/*
 * Builds one guarantor row per partner linked to a set of collateral assets, for a spreadsheet
 * export. getGuarantors first inverts the asset-to-partner relation. getRelatedPartners collects
 * each asset's issuer, aval, debtor and emitter partners, and each partner accumulates the assets
 * it is linked to. getGuarantor then turns one partner and its assets into an XlsGuarantor,
 * writing per-asset values as aligned multi-line cells and reading address, industry categories
 * and rating from the partner. Along the way, the asset and partner instances that are passed in
 * are detached from the inherited entity manager or looked up again by id before their details are
 * read.
 */
package cz.talberia.colmanejb.sheetGenerator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.IndustryCategory;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsGuarantor;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;

import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class XlsGuarantorUtils.
 *
 */
@Stateless
@LocalBean
public class XlsGuarantorUtils extends AbstractManager {

	/**
	 * Injected helper used here for asset status texts and for mapping codes through
	 * converterMapByClass.
	 */
	@EJB
	private XlsUtils xlsUtils;
	
	/**
	 * A partner linked to several assets yields one row listing all of them, and an asset with
	 * several partners appears in each of their rows. The grouping map is a HashMap, so the result
	 * order follows its iteration and not the order of collaterals. An empty collaterals set gives
	 * an empty list.
	 */
	public List<XlsGuarantor> getGuarantors(Set<CollateralAsset> collaterals, Map<Long, CollateralAsset.AssetStateInModelingsEnum> state, Map<Class, ListExportPropertyValueResolver> converterMapByClass, boolean existingState, String language) {
		  List<XlsGuarantor> result = new ArrayList<XlsGuarantor>();
		  Map<Partner, LinkedHashSet<CollateralAsset>> partnerToAssetMap = Maps.newHashMap();

		  for (CollateralAsset collateral : collaterals) {
		            for (Partner partner : getRelatedPartners(collateral)) {
		                  Set<CollateralAsset> assetsOfPartner = partnerToAssetMap.get(partner);
		                  if (assetsOfPartner == null) {
		                        // The LinkedHashSet keeps a partner's assets in first-seen order
		                        // and drops an asset reached twice; getGuarantor re-sorts them
		                        // anyway.
		                        assetsOfPartner = Sets.newLinkedHashSet();
		                        partnerToAssetMap.put(partner, (LinkedHashSet<CollateralAsset>) assetsOfPartner);
		                  }
		                  assetsOfPartner.add(collateral);
		            }
		  }

		  for (Map.Entry<Partner, LinkedHashSet<CollateralAsset>> entry : partnerToAssetMap.entrySet()) {
		            result.add(getGuarantor(entry.getValue(), entry.getKey(), state, converterMapByClass, existingState, language));
		  }
		  return result;
	}
	
    /**
     * All per-asset values go into four lists filled in the same loop, and each list is joined
     * with a comma and newline. Line n of the id, status, code and limitation cells therefore
     * describes the same asset.
     */
    private XlsGuarantor getGuarantor(LinkedHashSet<CollateralAsset> assetsFromPartner, Partner partner, Map<Long, CollateralAsset.AssetStateInModelingsEnum> state, Map<Class, ListExportPropertyValueResolver> converterMapByClass, boolean existingState, String language) {

        List<String> assetIdFromPartnerList = Lists.newArrayList();
        List<String> assetStateFromPartnerList = Lists.newArrayList();
        List<String> assetCodeFromPartnerList = Lists.newArrayList();
        List<String> assetLimitationFromPartnerList = Lists.newArrayList();

		List<CollateralAsset> sortedAssetList = Lists.newArrayList(assetsFromPartner);
        // Assets are ordered by their assetId string, so the order is lexicographic: for example
        // A10 sorts before A2.
        Collections.sort(sortedAssetList, new Comparator<CollateralAsset>() {
            @Override
            public int compare(CollateralAsset o1, CollateralAsset o2) {
                return o1.getAssetId().compareTo(o2.getAssetId());
            }
        });
        
        for (CollateralAsset asset : sortedAssetList) {
        	// Each asset is looked up again by id before its type settings, limit and currency are
        	// read.
        	asset = find(CollateralAsset.class, asset.getId());
            assetIdFromPartnerList.add(asset.getAssetId());
            assetStateFromPartnerList.add(xlsUtils.calculateStatus(asset, state, existingState ? XlsLoan.Type.EXIST : null));
            // An asset without type settings contributes a null code, and StringUtils.join writes
            // a null element as an empty string, so the position is kept: codes C1, null, C3 give
            // C1, a blank line and C3, separated by commas.
            assetCodeFromPartnerList.add(null != asset.getCollateralTypeSettings() ? xlsUtils.getMappedValue(CollateralSubtypeSettings.class, asset, converterMapByClass, "collateralCode", asset.getCollateralTypeSettings().getCollateralCode()) : null);
            
            // Language CZ in any letter case selects the Czech texts, and every other value,
            // including null, selects English. A null limit gives Unlimited; limit 500000 with a
            // currency printing as CZK gives Limited (500000 CZK).
            if ("CZ".equalsIgnoreCase(language)) {
	            assetLimitationFromPartnerList.add(
	            		null == asset.getLimitFixedAmount() 
	            		? "Bez omezení"
	        			: "Omezení (" + asset.getLimitFixedAmount() + " " +  asset.getCurrency() + ")");
            } else {
	            assetLimitationFromPartnerList.add(
	            		null == asset.getLimitFixedAmount() 
	            		? "Unlimited"
	        			: "Limited (" + asset.getLimitFixedAmount() + " " +  asset.getCurrency() + ")");
            }
        }

        XlsGuarantor xlsGuarantor = new XlsGuarantor();
        xlsGuarantor.assetId = StringUtils.join(assetIdFromPartnerList, "," + "\n");
        xlsGuarantor.collateralStatus = StringUtils.join(assetStateFromPartnerList, "," + "\n");
        xlsGuarantor.collateralCode = StringUtils.join(assetCodeFromPartnerList, "," + "\n");
        // Name and address come from the passed partner before it is looked up again below;
        // getPartnerAddress itself detaches that partner and reloads it by id.
        xlsGuarantor.name = partner.getUnifiedName();
        xlsGuarantor.partnerAddress = getPartnerAddress(partner);

        // From here on, industry categories and rating are read from the reloaded partner.
        partner = find(Partner.class, partner.getId());
        // Only organizations with at least one industry category set description and naceCode; for
        // all others both fields keep the value XlsGuarantor gives them by default.
        if (partner instanceof Organization && !((Organization) partner).getIndustryCategory().isEmpty()) {
            Organization organization = (Organization) partner;
        	StringBuilder label = new StringBuilder();
        	StringBuilder value = new StringBuilder();
            // Each category adds its raw code to the label and its mapped value to the value, each
            // separated by a single space. For example, codes C1 and C2 give naceCode C1 C2.
            for (IndustryCategory category : organization.getIndustryCategory()) {
                label.append(label.length() > 0 ? " " : "").append(category.getIndustryCategory());
                value.append(value.length() > 0 ? " " : "").append(xlsUtils.getMappedValue(IndustryCategory.class, category, converterMapByClass, "industryCategory", category.getIndustryCategory()));
            }
            // N/A appears here only when every appended piece was empty.
            xlsGuarantor.description = value.length() > 0 ? value.toString() : "N/A";
            xlsGuarantor.naceCode    = label.length() >0 ? label.toString() : "N/A";
        }

        FscsClientRating rating = partner.getFscsClientRating();
        // Without a rating, the three rating fields stay unset.
        if (rating != null) {
            xlsGuarantor.currentInternalRating = rating.getClientRating();
            xlsGuarantor.ratingMethod          = rating.getRatingMethod();
            xlsGuarantor.ratingApprovalDate    = rating.getRatingDate();
        }

        // These two fields have no source in this method and are N/A for every row.
        xlsGuarantor.proposedRating = "N/A";
        xlsGuarantor.externalRatingProvider = "N/A";
        xlsGuarantor.guaranteeLimitation = StringUtils.join(assetLimitationFromPartnerList, "," + "\n");
        return xlsGuarantor;
    }
    
    /**
     * Returns the organization's registration number or the person's personal id, followed by one
     * bracketed group of city, building number and zip code for each permanent postal address,
     * e.g. REG (City 12 10000). A null partner gives an empty string.
     */
    private String getPartnerAddress(Partner partner) {
		if (null == partner) {
			return StringUtils.EMPTY;
		}
		
		// The passed partner is detached before being found again by id, and the contacts below
		// are read from the instance that find returns.
		getEntityManager().detach(partner);
		partner = find(Partner.class, partner.getId());
		
		StringBuilder address = new StringBuilder();
		Collection<Contact> contacts = null;
		if (partner instanceof Organization) {
			Organization organization = (Organization) partner;
			address.append(organization.getRegistrationNumber());
			contacts = organization.getContacts();
		} else if (partner instanceof Person) {
			Person person = (Person) partner;
			address.append(person.getPersonalId());
			contacts = person.getContacts();
		}

		for (Contact contact : contacts) {
			// Only postal contacts whose address type is exactly perm count; several of them
			// append several bracketed groups one after another.
			if (contact instanceof PostalAddress && "perm".equals(((PostalAddress) contact).getAddressType())) {
				PostalAddress postalAddress = (PostalAddress) contact;
				address.append(" (");
				// Each part goes through ifEmpty with an empty default, and the parts are joined
				// by single spaces even when a part is blank.
				address.append(hu.appello.webdp.util.StringUtils.ifEmpty(postalAddress.getCity(), StringUtils.EMPTY));
				address.append(" ").append(hu.appello.webdp.util.StringUtils.ifEmpty(postalAddress.getRegistryBuildingNumber(), StringUtils.EMPTY));
				address.append(" ").append(hu.appello.webdp.util.StringUtils.ifEmpty(postalAddress.getZipCode(), StringUtils.EMPTY));
				address.append(")");
			}
		}
		return address.toString();
	}
	
    /**
     * Collects the partners behind one collateral: avals, debtors and emitter for a bill of
     * exchange, and the issuer for a guarantee or financial guarantee. For each party, both
     * getPartner and getSjmPartner are taken when non-null. Any other asset type yields an empty
     * set, and the HashSet merges a partner reached through several roles.
     */
    private Set<Partner> getRelatedPartners(CollateralAsset collateral) {
		// The collateral is detached and found again by id before its parties are read.
		getEntityManager().detach(collateral);
		collateral = find(CollateralAsset.class, collateral.getId());
        Set<Partner> result = new HashSet<Partner>();
        if (collateral instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset asset = (BillOfExchangeAsset) collateral;
            for (BoeAval boeAval : asset.getAvals()) {
	                Partner partner = boeAval.getPartner();
	                Partner sjmPartner = boeAval.getSjmPartner();
	                // Avals and debtors equal to the emitter's partner are skipped here, but the
	                // emitter block below adds the emitter's partner and sjm partner anyway, so
	                // the emitter still ends up in the result.
	                if (partner != null && !isEmitter(partner, asset)) {
	                	result.add(partner);
	                }
	                if (sjmPartner != null && !isEmitter(sjmPartner, asset)) {
	                	result.add(sjmPartner);
	                }
	            }
            for (BoeDebtor boeDebtor : asset.getDebtors()) {
	                Partner partner = boeDebtor.getPartner();
	                Partner sjmPartner = boeDebtor.getSjmPartner();
	                if (partner != null && !isEmitter(partner, asset)) {
	                    result.add(partner);
	                }
	                if (sjmPartner != null && !isEmitter(sjmPartner, asset)) {
	                    result.add(sjmPartner);
	                }
	            }
            if (asset.getEmitter() != null) {
                if (asset.getEmitter().getPartner() != null) {
                	result.add(asset.getEmitter().getPartner());
                }
                if (asset.getEmitter().getSjmPartner() != null) {
                	result.add(asset.getEmitter().getSjmPartner());
                }
            }
        } else if (collateral instanceof GuaranteeAsset) {
            GuaranteeAsset asset = (GuaranteeAsset) collateral;
            if (asset.getGuaranteeIssuer() != null) {
            	GuaranteeIssuer guaranteeIssuer = asset.getGuaranteeIssuer();
                Partner partner = guaranteeIssuer.getPartner();
                Partner sjmPartner = guaranteeIssuer.getSjmPartner();
                if (partner != null) {
                    result.add(partner);
                }
                if (sjmPartner != null) {
                    result.add(sjmPartner);
                }
            }
        } else if (collateral instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset asset = (FinancialGuaranteeAsset) collateral;
            FinancialGuaranteeIssuer financialGuaranteeIssuer = asset.getIssuers();
            if (financialGuaranteeIssuer != null) {
            	Partner partner = financialGuaranteeIssuer.getPartner();
                Partner sjmPartner = financialGuaranteeIssuer.getSjmPartner();
                if (partner != null) {
                    result.add(partner);
                }
                if (sjmPartner != null) {
                    result.add(sjmPartner);
                }
            }
        }
        return result;
    }
    
    /**
     * Compares only with the emitter's getPartner, not its getSjmPartner; with no emitter, no
     * partner counts as emitter.
     */
    private boolean isEmitter(Partner partner, BillOfExchangeAsset billOfExchangeAsset) {
        return billOfExchangeAsset.getEmitter() != null && partner.equals(billOfExchangeAsset.getEmitter().getPartner());
    }

}
