/*
 * Decides, for a business event id and its entity, whether to create a CNQ task notification and
 * builds it when the rules match. getNotification filters the id against EVENTS and dispatches to
 * one rule per event family, which casts the entity and runs JPQL queries that return (loan, main
 * debtor partner) rows. getMainPartner picks one partner from those rows, and newNotification
 * turns that partner into a notification addressed to its primary employee. A null result at any
 * stage means no notification is produced.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.PropertyURLUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.ApplicationProperties;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates CNQTaskNotifications<br>
 * Analyses rules from different entities and decides if notification will be generated or not<br>
 * <p>
 * Handled events: 1004x (collateral), 1326/13261 (asset haircut), 1331 (descoped), 1506/15061 (insurance),
 * 3027x (asset with given haircut)
 */
@Stateless
@LocalBean
public class CNQNotificationFactory extends AbstractNotificationFactory<CNQTaskNotification> {

	private static final Logger logger = LoggerFactory.getLogger(CNQNotificationFactory.class.getName());

	/**
	 * Exact ids accepted by getNotification; the prefix checks below are applied only to ids that
	 * pass this list.
	 */
	private static final List<String> EVENTS = Arrays.asList(
			"10041", "10042", "10043", "1326", "13261", "1331", "1506", "15061", "30271", "30272", "30273"
	);
	
	@Override
	public CNQTaskNotification getNotification(final String id, final BusinessEntityHolder<?> entity,
			final Map<String, Object> customAttrs, final MethodExecutionContext executionContext) {
		// The list check comes first so that an id sharing a prefix but not listed, such as
		// "10044", returns null instead of reaching get_1004_Notification.
		if (!EVENTS.contains(id)) {
			if (logger.isDebugEnabled()) {
				logger.debug("No CNQ rule for event id: " + id);
			}
			return null;
		}
		else if (id.startsWith("1004")) {
			// The casts assume the caller passes the entity type that matches the event; a
			// mismatched entity fails with ClassCastException here.
			return get_1004_Notification((Collateral) entity);
		}
		else if (id.startsWith("1326")) {
			return get_1326_Notification((CollateralAsset) entity);
		}
		else if (id.equals("1331")) {
			return get_1331_Notification((CollateralAsset) entity);
		}
		else if (id.equals("1506")) {
			return get_1506_Notification((Insurance) entity);
		}
		else if (id.equals("15061")) {
			return get_1506_Notification((Insurance) entity);
		}
		else if (id.startsWith("3027")) {
			return get_3027_Notification((CollateralAsset) entity);
		}
		// Reached only if an id is added to EVENTS without a matching branch, so the list and the
		// branches must be changed together.
		throw new AssertionError("Unhandled CNQTaskNotification event id: " + id);
	}

	/**
	 * Create new CNQTaskNotification of type 'COLMAN'
	 * <p>
	 * Returns null if there is no partner or no primary employee of the partner's primary position.
	 */
	private CNQTaskNotification newNotification(final Partner partner, final Collateral collateral,
			final CollateralAsset asset, final Insurance insurance) {
		// Each rule passes getMainPartner's result straight in, so a null partner here stands for
		// "no row matched the rule".
		if (partner == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("CNQ rule does does not match, CNQ notification will not be generated.");
			}
			return null;
		}
		String primaryEmployeeUserName = null;
		// Scans every primary position and every primary employee in it; if several qualify, the
		// last one visited wins. A partner without client servicing data would fail with
		// NullPointerException.
		for (CRMPosition position : partner.getClientServicing().getPositions()) {
			if (Boolean.TRUE.equals(position.getPrimary())) {
				for (CSEmployee employee : position.getEmployees()) {
					if (Boolean.TRUE.equals(employee.getPrimary())) {
						primaryEmployeeUserName = employee.getUsername();
					}
				}
			}
		}
		// A partner is found but nobody can receive the task, so no notification is created.
		if (primaryEmployeeUserName == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Primary Employee Username cannot be determined, CNQ notification will not be generated.");
			}
			return null;
		}
		final CNQTaskNotification cnq = new CNQTaskNotification();
		cnq.setPrimaryEmployeeUserName(primaryEmployeeUserName);
		cnq.setSegment(partner.getClientCategory());
		cnq.setState("CREATED");
		cnq.setDomain("COLMAN");
		cnq.setSeverity("Normal");
		cnq.setSource("Process");
		cnq.setProcessingType("CNQ");
		cnq.setType("COLMAN");
		cnq.setCreationDate(new Date());
		// The link points to the collateral when one is given, otherwise to the asset;
		// notifications built only from an insurance get no application link.
		if (collateral != null) {
			final Map<String, String> urlParams = new HashMap<String, String>(2);
			urlParams.put("entityDescriptor", collateral.getBusinessEntityDescriptorId());
			urlParams.put("entityId", collateral.getId().toString());
			cnq.setApplicationLink(PropertyURLUtil.generateEtityUrlWithParameters(urlParams));
		}
		else if (asset != null) {
			final Map<String, String> urlParams = new HashMap<String, String>(2);
			urlParams.put("entityDescriptor", asset.getBusinessEntityDescriptorId());
			urlParams.put("entityId", asset.getId().toString());
			cnq.setApplicationLink(PropertyURLUtil.generateEtityUrlWithParameters(urlParams));
		}
		cnq.setCollateral(collateral);
		cnq.setAsset(asset);
		cnq.setInsurance(insurance);
		// Base audit fields are filled after all business fields, and the "create" transition is
		// recorded last, just before the object is returned.
		EntityUtil.setBaseFields((AuditedEntity) cnq);
		cnq.setLastTransition("create");
		return cnq;
	}

	/** looks at the entities it is linked to, builds a link to the collateral or asset */
	private String getApplicationLink(final TaskNotification notification) {
		// Prefers the collateral deep link over the asset deep link, mirroring the priority used
		// in newNotification; returns null when neither entity is linked.
		if (notification.getCollateral() != null) {
			String url = ApplicationProperties.getPrefixedProperty(
					"integration", "Notification.collateralDeepLink"
					);
			// The configured template must contain the literal placeholder, which is replaced by
			// the numeric id, e.g. id 42 gives the template with "42" in its place.
			url = url.replaceAll("<collateral_id>", Long.toString(notification.getCollateral().getId()));
			return url;
		}
		else if (notification.getAsset() != null) {
			String url = ApplicationProperties.getPrefixedProperty(
					"integration", "Notification.assetDeepLink"
					);
			url = url.replaceAll("<collateral_asset_id>", Long.toString(notification.getAsset().getId()));
			return url;
		}
		return null;
	}

	/**
	 * *1004 Activation of collateral<br>
	 * activation - 1004, WHERE 'activated','preactivated', active loan of MSE/RETAIL main debtor
	 */
	@SuppressWarnings("unchecked")
	private CNQTaskNotification get_1004_Notification(final Collateral collateral) {
		// Rows are limited to active loans whose main debtor is MSE or RETAIL and to an activated
		// or preactivated collateral, so an empty list means the rule does not apply.
		final List<Object[]> results = runJPQLQuery(
				"SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
				+ "JOIN collateral.loanCollateralLinks link "
				+ "JOIN link.loan loan "
				+ "JOIN loan.mainDebtor mainDebtor "
				+ "JOIN mainDebtor.partner mainDebtorPartner "
				+ "WHERE collateral=? "
				+ "AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL') "
				+ "AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
				collateral);
		return newNotification(getMainPartner(results), collateral, null, null);
	}

	/**
	 * *1326 Setting different Haircut for asset<br>
	 * haircut_changed - 1326/13261, WHERE 'approved','modeled', active loan of MSE main debtor
	 */
	@SuppressWarnings("unchecked")
	private CNQTaskNotification get_1326_Notification(final CollateralAsset asset) {
		// First query reaches loans through the collateral's loan links; only MSE debtors and
		// approved or modeled collaterals qualify.
		List<Object[]> results = runJPQLQuery(
				"SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
				+ "JOIN asset.collaterals collateral "
				+ "JOIN collateral.loanCollateralLinks link "
				+ "JOIN link.loan loan "
				+ "JOIN loan.mainDebtor mainDebtor "
				+ "JOIN mainDebtor.partner mainDebtorPartner "
				+ "WHERE asset=? "
				+ "AND mainDebtorPartner.clientCategory = 'MSE' "
				+ "AND loan.state = 'active' "
				+ "AND collateral.state IN ('approved', 'modeled')",
				asset);
		// Second query reaches loans through the collateral's relation change items instead of the
		// loan links, with the same filters.
		List<Object[]> results2 = runJPQLQuery(
				"SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
				+ "JOIN asset.collaterals collateral "
				+ "JOIN collateral.relationChangeItems link "
				+ "JOIN  link.basicLoan loan "
				+ "JOIN loan.mainDebtor mainDebtor "
				+ "JOIN mainDebtor.partner mainDebtorPartner "
				+ "WHERE asset=? "
				+ "AND mainDebtorPartner.clientCategory = 'MSE' "
				+ "AND loan.state = 'active' "
				+ "AND collateral.state IN ('approved', 'modeled')",
				asset);
		// The two result lists are merged without removing duplicates; a loan found by both
		// queries appears twice, which getMainPartner tolerates because an equal create time never
		// replaces the current choice.
		results.addAll(results2);
		return newNotification(getMainPartner(results), null, asset, null);
	}

	/**
	 * *1331 valuation change of asset<br>
	 * Descoped, no notification is generated.
	 */
	@Deprecated
	private CNQTaskNotification get_1331_Notification(final CollateralAsset collateralAsset) {
		// Always returns null, so events 1331 pass the EVENTS check but never produce a
		// notification.
		logger.info("CNQ 1331 Notification is descoped - WBS305");
		return null;
	}

	/**
	 * *1506 Insurance changed<br>
	 * realEstate_insurance_changed - 1506/15061, WHERE 'activated','preactivated', active loan of MSE/RETAIL main
	 * debtor
	 */
	@SuppressWarnings("unchecked")
	private CNQTaskNotification get_1506_Notification(final Insurance insurance) {
		// Follows insurance to assets to collaterals to loans, so one insurance can yield rows for
		// many loans and partners.
		final List<Object[]> results = runJPQLQuery(
				"SELECT DISTINCT loan, mainDebtorPartner FROM Insurance insurance "
				+ "JOIN insurance.assets asset "
				+ "JOIN asset.collaterals collateral "
				+ "JOIN collateral.loanCollateralLinks link "
				+ "JOIN link.loan loan "
				+ "JOIN loan.mainDebtor mainDebtor "
				+ "JOIN mainDebtor.partner mainDebtorPartner "
				+ "WHERE insurance=? "
				+ "AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL') "
				+ "AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
				insurance);
		return newNotification(getMainPartner(results), null, null, insurance);
	}

	/**
	 * *3027 asset with given haircut<br>
	 * <li>Only if the asset's given haircut is set and greater than zero
	 * <li>WHERE 'activated','preactivated', active loan of MSE main debtor
	 */
	@SuppressWarnings("unchecked")
	private CNQTaskNotification get_3027_Notification(final CollateralAsset asset) {
		// compareTo ignores scale, so 0.00 counts as zero and is rejected along with null and
		// negative values; 0.5 continues to the queries.
		if (asset.getGivenHaircut() == null || asset.getGivenHaircut().compareTo(BigDecimal.ZERO) <= 0) {
			return null;
		}
		else {
			// Same two-path lookup as the 1326 rule, but requiring activated or preactivated
			// collaterals instead of approved or modeled ones.
			List<Object[]> results = runJPQLQuery(
					"SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
					+ "JOIN asset.collaterals collateral "
					+ "JOIN collateral.loanCollateralLinks link "
					+ "JOIN link.loan loan "
					+ "JOIN loan.mainDebtor mainDebtor "
					+ "JOIN mainDebtor.partner mainDebtorPartner "
					+ "WHERE asset=? "
					+ "AND mainDebtorPartner.clientCategory = 'MSE' "
					+ "AND loan.state = 'active' "
					+ "AND collateral.state IN ('activated', 'preactivated')", 
					asset);
			List<Object[]> results2 = runJPQLQuery(
					"SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
					+ "JOIN asset.collaterals collateral "
					+ "JOIN collateral.relationChangeItems link "
					+ "JOIN  link.basicLoan loan "
					+ "JOIN loan.mainDebtor mainDebtor "
					+ "JOIN mainDebtor.partner mainDebtorPartner "
					+ "WHERE asset=? "
					+ "AND mainDebtorPartner.clientCategory = 'MSE' "
					+ "AND loan.state = 'active' "
					+ "AND collateral.state IN ('activated', 'preactivated')",
					asset);
			results.addAll(results2);
			return newNotification(getMainPartner(results), null, asset, null);
		}
	}
	
	/**
	 * Chooses the main partner out of (loan, partner) rows.<br>
	 * Out of possible combinations first in order are chosen:<br>
	 * 1) MSE (the one with the latest created loan) <br>
	 * 2) RETAIL (the one with the latest created loan) <br>
	 * Function should return null if no valid item is found.
	 */
	public Partner getMainPartner(final List<Object[]> results) {
		// Null and empty input are treated alike, giving no partner and therefore no notification.
		if (results == null || results.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("CNQ rule does does not match, CNQ notification will not be generated.");
			}
			return null;
		}
		Partner mainPartner = null;
		BasicLoan mainProduct = null;
		// Each row is expected to hold the loan at index 0 and the partner at index 1, as selected
		// by every query in this class.
		for (Object[] result : results) {
			final BasicLoan product = (BasicLoan) result[0];
			final Partner partner = (Partner) result[1];
			// The first row is always accepted whatever its category; later rows can only replace
			// it under the MSE and RETAIL rules below.
			if (mainPartner == null) {
				mainPartner = partner;
				mainProduct = product;
			}
			else if ("MSE".equals(partner.getClientCategory())) {
				if ("MSE".equals(mainPartner.getClientCategory())) {
					if (mainProduct.getCreateTime().before(product.getCreateTime())) {
						mainPartner = partner;
						mainProduct = product;
					}
				}
				else if ("RETAIL".equals(mainPartner.getClientCategory())) {
					mainPartner = partner;
					mainProduct = product;
				}
			}
			else if ("RETAIL".equals(partner.getClientCategory())) {
				if ("RETAIL".equals(mainPartner.getClientCategory())) {
					if (mainProduct.getCreateTime().before(product.getCreateTime())) {
						mainPartner = partner;
						mainProduct = product;
					}
				}
			}
		}
		// The null check matters only for the log line; mainPartner is never null here because the
		// list is non-empty and the first row is always taken.
		if (mainPartner != null && logger.isDebugEnabled()) {
			logger.debug("CNQ notification MainPartner CLUID: " + mainPartner.getCluid());
		}
		return mainPartner;
	}

}
