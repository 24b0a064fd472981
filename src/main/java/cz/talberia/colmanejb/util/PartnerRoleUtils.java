package cz.talberia.colmanejb.util;

import java.util.HashMap;

/**
 * Partner role entities and the association through which each reaches its asset or insurance,
 * for JPQL built per role type ({@code from <role> partnerRole join partnerRole.<association>}).
 */
public final class PartnerRoleUtils {

	private PartnerRoleUtils() {
	}

	/**
	 * @return role entity name mapped to the role's association to its collateral asset
	 */
	public static HashMap<String, String> getAssetPartnerRolesMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("AccountOwner", "deposit");
		map.put("DepositBank", "deposit");
		map.put("BoeAval", "billOfExchange");
		map.put("BoeDebtor", "billOfExchange");
		map.put("BoeEmitter", "billOfExchange");
		map.put("BoeEndorsement", "billOfExchange");
		map.put("BoeRemitter", "billOfExchange");
		map.put("FinancialGuaranteeIssuer", "financialGuarantee");
		map.put("GuaranteeIssuer", "guaranteeAsset");
		map.put("LifeInsCollector", "lifeInsurance");
		map.put("LifeInsInsuranceCompany", "lifeInsurance");
		map.put("LifeInsInsuredPerson", "lifeInsurance");
		map.put("MovableOwner", "movableAsset");
		map.put("OtherAssetOwner", "otherAsset");
		map.put("RealEstatePledger", "functionalUnit");
		map.put("ReceivableOwner", "receivableAsset");
		map.put("RecievableSubdebtor", "receivableAsset");
		map.put("SecurityCustodian", "securities");
		map.put("SecurityOwner", "securitiesToOwner");
		return map;
	}

	/**
	 * @return role entity name mapped to the role's association to its insurance
	 */
	public static HashMap<String, String> getInsurancePartnerRolesMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("PolicyHolder", "insurance");
		map.put("InsuranceBeneficiary", "insurance");
		map.put("InsuranceCompany", "insurance");
		return map;
	}
}
