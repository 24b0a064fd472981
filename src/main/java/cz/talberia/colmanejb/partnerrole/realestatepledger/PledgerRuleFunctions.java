package cz.talberia.colmanejb.partnerrole.realestatepledger;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.util.ColmanFraction;

import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigInteger;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule functions for real estate pledgers, addressed by the key pledgerRuleFunctionHolder. Share
 * strings are parsed by convertStringToFraction and written back through fractionToString.
 */
@RuleFunctionContainer("pledgerRuleFunctionHolder")
public class PledgerRuleFunctions {
	
	private static final Logger logger = LoggerFactory.getLogger(PledgerRuleFunctions.class);

	/**
	 * Method will only return boolean based on value in entity and then set the flag to false.
	 * Value checks if this rule function is allowed to run in current processOrientedAttributeGroup call.
	 * @param pledger
	 * @return true if flag autoIdentifyInCRMHasToRun has value true and also sets the flag to false.
	 */
	public static boolean autoIdentificationHasToRun(RealEstatePledger pledger){
		// Read the flag before clearing it. Only the first call after the flag is set returns
		// true, and every later call returns false until save sets it again.
		boolean result = pledger.isAutoIdentifyInCRMHasToRun();
		pledger.setAutoIdentifyInCRMHasToRun(false);
		return result;
	}

	public static boolean identifyPledger(RealEstatePledger pledger){
		RealEstatePledgerManager realEstatePledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
		return realEstatePledgerManager.identifyPledger(pledger);
	}
	
	/**
	 * Check's if pledger was assignet to any partner.
	 * @param pledger
	 * @return
	 */
	public static boolean alreadyIdentifiedPledger(RealEstatePledger pledger){
		// getState() must not be null. Returns false for UNIDENTIFIED, and for IDENTIFIED without
		// a partner (compared case-insensitively). Every other state counts as identified.
		return !(pledger.getState().equalsIgnoreCase("UNIDENTIFIED")) &&
				!(pledger.getState().equalsIgnoreCase("IDENTIFIED") && pledger.getPartner() == null);
	}
	
    /**
     * Identify partner in CRM using PartnersPledger inspiration.
     * Method sets state and/or assigned partner to pledger, but doesn't save entity.
     * @param pledger
     * @return true if identification was successful
     */
	public static boolean identifyPledgerWithoutSave(RealEstatePledger pledger){
		RealEstatePledgerManager realEstatePledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
		return realEstatePledgerManager.identifyPledgerWithoutSave(pledger);
	}
	
	/**
	 * Identify partner in CRM using PartnerPledger inspiration.
	 * Method sets only state of pledger, does not set assigned partner to pledger
	 * (because of duplicity shares of different pledgers).
	 * It doesn't save the entity neither.
	 * @param pledger
	 * @return true if identification was successful
	 */
	public static boolean identifyPledgerWithoutShare(RealEstatePledger pledger){
		RealEstatePledgerManager realEstatePledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
		return realEstatePledgerManager.identifyPledgerWithoutShare(pledger);
	}
	
	public static void addError(final String validationMessageUnivId) {
		// Always throws, so this never returns normally.
		throw new ValidationException(Lists.<ValidationResult>newArrayList(new ValidationResult(validationMessageUnivId)));
	}


	/**
	 *  Method validates pledgeShare parameter if illegal values provided. If pleddgeShare is valid, pledgeShare
	 *  is transformed to correct fraction "1/1" tvar.
	 */
	public static boolean validatePledgeShare(RealEstatePledger pledger){
		
		String pledgeShare = pledger.getPledgeShare();
		if(pledgeShare != null){
			ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(pledgeShare);
			// Accepted range is (0, 1]. "0", "1/0" (parsed as zero) and unparseable text return
			// false, and the stored share is left unchanged.
			if(fraction == null || fraction.compareTo(ColmanFraction.ZERO) <= 0 || fraction.compareTo(ColmanFraction.ONE) > 0)
				return false;
			// Writes the normalized form back, e.g. "1" becomes "1/1" and " 1 / 2 " becomes "1/2".
			pledger.setPledgeShare(PledgerRuleFunctions.fractionToString(fraction));
		}
		return true;
	}

	/**
	 * Method validates provided fraction. If fraction is valid, fraction is transformed to conventional format.
	 * @param securityOwner. Corresponded securityOwner.
	 * @return true if owner share is valid or not provided.
	 */
	public static boolean validateSecurityOwnerShare(SecurityOwner securityOwner){
		String ownerShare = securityOwner.getOwnerShare();
		if(ownerShare != null){
			ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(ownerShare);
			// Same range (0, 1] as validatePledgeShare. A null share is accepted without
			// normalizing.
			if(fraction == null || fraction.compareTo(ColmanFraction.ZERO) <= 0 || fraction.compareTo(ColmanFraction.ONE) > 0)
				return false;
			securityOwner.setOwnerShare(PledgerRuleFunctions.fractionToString(fraction));
		}
		return true;
	}



	/**
	 *  Method checks if there is enough free share for setting a share for pledger. 
	 */
	public static boolean validatePledgeShareSum(RealEstatePledger pledger){
		
		//if no pledgeShare provided, nothing to check
		if(pledger.getPledgeShare() == null){
			return true;
		}
		
		RealEstatePledgerManager realEstatePledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
		// Needs a persisted pledger, since the asset item is looked up by the pledger's id.
		RealEstateAssetItem assetItem = realEstatePledgerManager.getRealEstateAssetItem(pledger.getId());
		CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
		// Reload the populated asset so its pledger set can be iterated. Example: others hold 1/2
		// and 1/3 and this share is 1/4, so the sum is 13/12 and the check fails.
		assetItem= collateralAssetItemManager.getPopulatedREAsset(assetItem.getId());
		ColmanFraction sum = getPledgeShareSum(pledger,assetItem);
		
		// sum is null when this pledger's own share does not parse.
		if(sum == null || sum.compareTo(ColmanFraction.ONE) > 0)
			return false;
		
		return true;
	}
	
	
	/**
	 * Method returns remaining pledge share.
	 */
	public static String getPledgeShareRemaining(RealEstatePledger pledger){
		
		RealEstatePledgerManager realEstatePledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
		RealEstateAssetItem assetItem = null;
		
		// Use the already loaded asset item; only an uninitialized proxy is resolved through the
		// pledger id.
		if (Hibernate.isInitialized(pledger.getRealEstateAssetItem()))
			assetItem = pledger.getRealEstateAssetItem();
		else
			assetItem = realEstatePledgerManager.getRealEstateAssetItem(pledger.getId());
		CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
		assetItem = collateralAssetItemManager.getPopulatedREAsset(assetItem.getId());
		ColmanFraction sum = getPledgeShareSum(pledger,assetItem);
		// The sum includes this pledger's share, so subtract it. Example: others 1/2 + 1/3, own
		// 1/6, remaining is 1/6.
		// An unparseable own share gives a null sum; then only the other pledgers' shares count.
		if(sum == null)
			sum = getOtherPledgeShareSum(pledger, assetItem);
		else if(pledger.getPledgeShare() != null)
			sum = sum.subtract(convertStringToFraction(pledger.getPledgeShare()));
		
		ColmanFraction share = ColmanFraction.ZERO;
		//If sum is greater then one, then remaining disposition share is 0
		if(sum.compareTo(ColmanFraction.ONE) <= 0)
			share = ColmanFraction.ONE.subtract(sum);
		// Returns "0" when nothing is left; save compares against exactly this string.
		return fractionToString(share);
	}

	/**
	 * Private method that compute sum of all pledge shares of RealEstatePledger. If pledger is new, it's pledgeShare
	 * is also taken in count
	 */
	private static ColmanFraction getPledgeShareSum(RealEstatePledger pledger, RealEstateAssetItem assetItem){
		Set<RealEstatePledger> existingPledgers =  assetItem.getRealEstatePledgers();
		ColmanFraction sum = null;
		
		// if pledger is new and its pledgeShare provided, add its share to sum. Otherwise sum is 0.		
		if(pledger.getPledgeShare() != null){
			sum = PledgerRuleFunctions.convertStringToFraction(pledger.getPledgeShare());
		}else{
			sum = ColmanFraction.ZERO;
		}
		
		// Each existing pledger must have a non-null id.
		for(RealEstatePledger realEstatePledger: existingPledgers){
			// pledger that are already in DB are checked if are not null
			if(realEstatePledger.getId().equals(pledger.getId()))
				continue;
			
			if(sum != null && realEstatePledger.getPledgeShare() != null){
				sum = sum.add(PledgerRuleFunctions.convertStringToFraction(realEstatePledger.getPledgeShare()));
			}
		}
		return sum;
	}

	/**
	 * Sums the pledge shares of all other pledgers of the asset item.
	 */
	private static ColmanFraction getOtherPledgeShareSum(RealEstatePledger pledger, RealEstateAssetItem assetItem){
		ColmanFraction sum = ColmanFraction.ZERO;
		for(RealEstatePledger realEstatePledger: assetItem.getRealEstatePledgers()){
			if(realEstatePledger.getId().equals(pledger.getId()) || realEstatePledger.getPledgeShare() == null)
				continue;
			sum = sum.add(PledgerRuleFunctions.convertStringToFraction(realEstatePledger.getPledgeShare()));
		}
		return sum;
	}
	
	/**
	 * Converts string to fraction.
	 * For empty string & '0' returns ColmanFraction zero.
	 * @param number
	 * @return ColmanFraction or null if invalid.
	 */
	public static ColmanFraction convertStringToFraction(String number) {
		if (number == null) {
			return ColmanFraction.ZERO;
		}
		
		number = number.trim();
		// Removes inner spaces too, so "1 / 2" parses like "1/2".
		number = number.replaceAll(" ", "");
		if ("".equals(number) || "0".equals(number)) {
			return ColmanFraction.ZERO;
		}
		if(number.equals("1"))
			return ColmanFraction.ONE;
		
		int slashIndex = number.indexOf("/");
		// No slash, or a leading slash as in "/2", is invalid. A trailing slash or a second slash
		// fails in BigInteger and returns null below.
		if (slashIndex == -1 || slashIndex == 0) {
			return null;
		}

		try {
			String numeratorStr = number.substring(0, slashIndex);
			// After the comma swap, a decimal such as "1,5/2" does not parse as an integer, so
			// null is returned.
			numeratorStr = numeratorStr.replaceAll(",", ".");
			String denominatorStr = number.substring(slashIndex + 1);
			denominatorStr = denominatorStr.replaceAll(",", ".");
			
			BigInteger numerator = new BigInteger(numeratorStr);
			BigInteger denominator = new BigInteger(denominatorStr);
			//if denominator is set to zero, fraction is set to zero/one.
			if(denominator.compareTo(BigInteger.ZERO) == 0 )
				return ColmanFraction.ZERO;
			else
				return new ColmanFraction(numerator, denominator);
		} catch (RuntimeException re) {
			return null;
		}
	}

	/**
	 * Converts string to fraction with no reduction.
	 * For empty string & '0' returns 0/1.
	 * @param number
	 * @return BigInteger[] or null if invalid
	 */
	public static BigInteger[] convertStringToFractionNoReduce(String number) {
		if (number == null) {
			return new BigInteger[]{BigInteger.ZERO, BigInteger.ONE};
		}

		number = number.trim();
		number = number.replaceAll(" ", "");
		if ("".equals(number) || "0".equals(number)) {
			return new BigInteger[]{BigInteger.ZERO, BigInteger.ONE};
		}
		if(number.equals("1"))
			return new BigInteger[]{BigInteger.ONE, BigInteger.ONE};

		int slashIndex = number.indexOf("/");
		if (slashIndex == -1 || slashIndex == 0) {
			return null;
		}

		try {
			String numeratorStr = number.substring(0, slashIndex);
			numeratorStr = numeratorStr.replaceAll(",", ".");
			String denominatorStr = number.substring(slashIndex + 1);
			denominatorStr = denominatorStr.replaceAll(",", ".");

			BigInteger numerator = new BigInteger(numeratorStr);
			BigInteger denominator = new BigInteger(denominatorStr);
			//if denominator is set to zero, fraction is set to zero/one.
			if(denominator.compareTo(BigInteger.ZERO) == 0 )
				return new BigInteger[]{BigInteger.ZERO, BigInteger.ONE};
			else
				return new BigInteger[]{numerator, denominator};
		} catch (RuntimeException re) {
			return null;
		}
	}

	/**
	 * Method handles fraction one and zero transformation
	 */
	public static String fractionToString(ColmanFraction fraction){
		// Fixed forms for one and zero, rather than toString. The argument must not be null.
		if (fraction.equals(ColmanFraction.ONE))
			return "1/1";
		if (fraction.equals(ColmanFraction.ZERO))
			return "0";
		return fraction.toString().replaceAll(" ", "");
	} 
}
