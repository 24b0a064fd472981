/*
 * Computes an asset's actual haircut as a fraction, together with localized notes that explain
 * which inputs decided it, and builds the 'H' type evaluation that records a haircut change.
 * calculateActualHairCut gathers caps and corrections from the asset's collateral type settings,
 * portfolio guarantee, collaterals, valuations and issuer ratings. It takes the smallest cap,
 * subtracts the summed corrections, and clamps the result. Issuer rating corrections come from the
 * "maxHaircutByRating" rule, fired once per issuer, and the best issuer is chosen by correction,
 * then rating date, name and id. In end-of-day mode associations are used as loaded and the chosen
 * issuer is recorded on the asset; otherwise the fetch helpers load lazy associations by id before
 * they are read.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.ReductionGen;
import cz.talberia.colman.model.valuation.SecurityValuation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains methods for setting Haircut
 */
@Stateless
public class CollateralAssetBatchHairCut {

	private static final Logger logger = LoggerFactory.getLogger(CollateralAssetBatchHairCut.class);

	@EJB
	private CrudManager crudManager;
	@EJB
	private CollateralAssetBatchHelper collateralAssetBatchHelper;
	@EJB
	private ValuationManager valuationManager;
	@EJB
	private CollateralAssetBatchCDMRating collateralAssetEndOfDayCDMRating;
	@EJB
	private SystemPropertyManager systemPropertyManager;
	@EJB
	private RuleExecutor ruleExecutor;
	@EJB
	private UniversalLanguageManager universalLanguageManager;
	@EJB
	private UserManager userManager;

	/**
	 * Result returned by calculateActualHairCut. notes is null only on the early zero-haircut
	 * return, where no explanation is built.
	 */
	public static class HaircutCalculationResult {

		BigDecimal actualHaircut;
		String notes;

		public HaircutCalculationResult(BigDecimal actualHaircut) {
			this.actualHaircut = actualHaircut;
		}

		public HaircutCalculationResult(BigDecimal actualHaircut, String notes) {
			this.actualHaircut = actualHaircut;
			this.notes = notes;
		}

	}

	/**
	 * Calculates actual haircut for asset. Actual haircut = max(0, min(maxHaircut, maxHaircutPortfolio, clientsAbilityRepayLoan, givenHaircut) -
	 * corrections and reductions, liquidationValue). Returns the haircut together with explanatory notes.
	 */
	public HaircutCalculationResult calculateActualHairCut(CollateralAsset asset, boolean eodMode) {

		// Short-circuit order matters here: isRevenueExists may query through fetchAsset, so it
		// runs only when every collateral is terminated. An asset with no collaterals counts as
		// fully terminated.
		if (isAllCollateralTerminated(asset) && isRevenueExists(asset)) {
			return new HaircutCalculationResult(BigDecimal.ZERO);
		}

		BigDecimal actualHairCut = BigDecimal.ONE;
		// The raw setting, which may be null, is kept only for the Note3 text; the calculation
		// uses tempMaxHaircut, which is never null.
		BigDecimal maxHaircut = asset.getCollateralTypeSettings() != null ? asset.getCollateralTypeSettings().getMaxHaircut() : null;
		// The second value is true only when a country-specific rate that differs from the type's
		// max haircut replaced it; it drives Note11.
		Pair<BigDecimal, Boolean> tempMaxHaircutValue = getTempMaxHaircut(asset);
		BigDecimal tempMaxHaircut = tempMaxHaircutValue.getFirst();
		Boolean dueToJurisdiction = tempMaxHaircutValue.getSecond();
		BigDecimal tempNotValidInsuranceHaircutCorr = getTempNotValidInsuranceHaircutCorr(asset);
		BigDecimal tempNotValidValuationHaircutCorr = getTempNotValidValuationHaircutCorr(asset);
		BigDecimal tempNotValidMonitoringCorr = getTempNotValidMonitoringCorr(asset);

		boolean bratChanged = false;

		// update BRAT reduction
		BigDecimal tempReductionCorr = getTempReductionCorr(asset, eodMode);
		// A null correction means the rating reduction does not apply to this asset. A new BRAT
		// reduction is saved only when the stored percentage or the asset's BRAT reduction is
		// missing or the BRAT reduction differs from the new value, so repeated runs with an
		// unchanged rating save nothing.
		if (tempReductionCorr != null) {
			// Any BRAT reduction that has a percentage is taken as the stored one. If several
			// exist, findAny does not define which one is found.
			BigDecimal bratPercentage = asset.getReductions().stream()
				.filter(reduction -> "BRAT".equals(reduction.getReason()) && reduction.getPercentage() != null)
				.map(ReductionGen::getPercentage)
				.findAny().orElse(null);
			if (asset.getReductionPercentage() == null || bratPercentage == null || bratPercentage.compareTo(tempReductionCorr) != 0) {
				bratChanged = true;
				valuationManager.createAndSaveReduction(asset, tempReductionCorr,
					"BRAT", MethodExecutionContextTreadLocal.get());
				// The stored reduction percentage becomes the sum of all non-null reduction
				// percentages on the asset, or zero when it has none.
				asset.setReductionPercentage(recalculateReductionPercentage(asset));
			}
		} else {
			// Zero keeps the subtraction below valid, and because bratChanged stays false, Note14
			// is not written.
			tempReductionCorr = BigDecimal.ZERO;
		}

		BigDecimal tempMaxPortfolioHaircut = getTempMaxPortfolioHaircut(asset);
		// One when no preactivated or activated collateral lacks the independence flag, zero
		// otherwise. A zero forces the minimum below to zero, so the haircut falls to zero unless
		// the liquidation value lifts it.
		BigDecimal tempClientAbilityRepayLoanCorr = isIndependentOnRepayLoan(asset) ? BigDecimal.ONE : BigDecimal.ZERO;
		// A missing given haircut defaults to one, so it never lowers the minimum.
		BigDecimal tempGivenHaircut = checkNull(asset.getGivenHaircut(), BigDecimal.ONE);
		BigDecimal tempLiquidationValue = getTempLiquidationValue(asset);

		// Each cap is a fraction in which one means no cap. The smallest cap wins, and every other
		// cap equal to it also gets its note below.
		BigDecimal actualHairCutMin = tempMaxHaircut
			.min(tempMaxPortfolioHaircut)
			.min(tempClientAbilityRepayLoanCorr)
			.min(tempGivenHaircut);
		BigDecimal actualHairCutSum = tempNotValidInsuranceHaircutCorr
			.add(tempNotValidValuationHaircutCorr)
			.add(tempNotValidMonitoringCorr)
			.add(tempReductionCorr);
		// Worked example: caps 0.80, 1 and 1 with a given haircut of 0.70 give a minimum of 0.70.
		// Corrections 0.10 + 0.05 + 0 + 0.20 = 0.35 leave 0.35. A negative difference becomes
		// zero, and a liquidation value of one overrides everything with one.
		actualHairCut = BigDecimal.ZERO.max(actualHairCutMin.subtract(actualHairCutSum)).max(tempLiquidationValue);

		StringBuilder noteBuilder = new StringBuilder();
		String language = getLanguage();
		// Note1 is always the first line, so on this path the returned notes are never empty.
		appendNote(noteBuilder, "cscollateral/automaticHaircutNote1", language, null);

		// Several caps can tie with the minimum, so more than one of these notes may appear. For
		// example, a given haircut of 0.70 and a max haircut of 0.70 produce both Note2 and Note3.
		if (tempGivenHaircut.compareTo(actualHairCutMin) == 0) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote2", language, tempGivenHaircut);
		}
		if (tempMaxHaircut.compareTo(actualHairCutMin) == 0) {
			// This passes the raw type setting, not tempMaxHaircut. When that setting is null,
			// appendNote looks up the text without a value.
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote3", language, maxHaircut);
			if (Boolean.TRUE.equals(dueToJurisdiction)) {
				appendNote(noteBuilder, "cscollateral/automaticHaircutNote11", language, tempMaxHaircut);
			}
		}
		if (bratChanged) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote14", language, tempReductionCorr);
		}
		if (tempMaxPortfolioHaircut.compareTo(actualHairCutMin) == 0) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote5", language, tempMaxPortfolioHaircut);
		}
		// compareTo(...) == 1 means strictly positive, since BigDecimal.compareTo returns only -1,
		// 0 or 1.
		if (tempNotValidInsuranceHaircutCorr.compareTo(BigDecimal.ZERO) == 1) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote6", language, tempNotValidInsuranceHaircutCorr);
		}
		if (tempNotValidValuationHaircutCorr.compareTo(BigDecimal.ZERO) == 1) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote7", language, tempNotValidValuationHaircutCorr);
		}
		// A zero repayment correction means at least one live collateral is not independent of
		// loan repayment, or the asset has no collaterals.
		if (tempClientAbilityRepayLoanCorr.compareTo(BigDecimal.ZERO) == 0) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote10", language, tempClientAbilityRepayLoanCorr);
		}
		if (tempLiquidationValue.compareTo(BigDecimal.ONE) == 0) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote12", language, tempLiquidationValue);
		}
		// Unlike the positive checks above, any nonzero monitoring correction writes this note.
		// The notification is fired only when the base value is positive and the asset manager
		// reports haircuts above zero.
		if (tempNotValidMonitoringCorr.compareTo(BigDecimal.ZERO) != 0) {
			appendNote(noteBuilder, "cscollateral/automaticHaircutNote13", language, tempNotValidMonitoringCorr);
			if (asset.getBaseValue() != null && asset.getBaseValue().compareTo(BigDecimal.ZERO) > 0
				&& EJBHelper.getInstance().getEjb(CollateralAssetManager.class).areHaircutsGreaterThanZero(asset)) {
				EJBHelper.getInstance().getEjb(CSNotificationManager.class).fireNotification("3025", asset, MethodExecutionContextTreadLocal.get());
			}
		}

		return new HaircutCalculationResult(actualHairCut, noteBuilder.toString());
	}

	/**
	 * Returns false for a null asset or one without collaterals. Otherwise it counts preactivated
	 * or activated collaterals whose independence flag is not TRUE, with null counting as not
	 * independent. It returns true only when that count is zero, which also holds when no
	 * collateral is in either state.
	 */
	private boolean isIndependentOnRepayLoan(CollateralAsset asset) {
		if (asset == null || CollectionUtils.isEmpty(asset.getCollaterals())) {
			return false;
		}
		return 0L == asset.getCollaterals().stream()
			.filter(collateral -> Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()).contains(collateral.getState()))
			.filter(collateral -> !Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan()))
			.count();
	}

	/**
	 * Sums all non-null reduction percentages. For example, reductions of 0.10, null and 0.20 give
	 * 0.30.
	 */
	private BigDecimal recalculateReductionPercentage(CollateralAsset asset) {
		if (asset == null || CollectionUtils.isEmpty(asset.getReductions())) {
			return BigDecimal.ZERO;
		}
		BigDecimal result = asset.getReductions().stream()
			.filter(reduction -> reduction.getPercentage() != null)
			.map(ReductionGen::getPercentage)
			.reduce(BigDecimal.ZERO, BigDecimal::add);
		return result;

	}

	/**
	 * A value is shown as a whole percentage: it is multiplied by HUNDRED and rounded half up to
	 * scale zero, so 0.355 becomes 35.5 and then "36". Notes are separated by newlines, with none
	 * before the first.
	 */
	private void appendNote(StringBuilder noteBuilder, String univId, String language, BigDecimal value) {

		String univ = "";
		if (value == null) {
			univ = universalLanguageManager.getValue(univId, language);
		} else {
			univ = universalLanguageManager.getValue(univId, language, value.multiply(NullSafeBigDecimalMethod.HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
		}
		if (noteBuilder.length() > 0) {
			noteBuilder.append("\n");
		}
		noteBuilder.append(univ);
	}

	/**
	 * Uses "cz" when the execution context has no user id; otherwise it uses the language code of
	 * the context's user.
	 */
	private String getLanguage() {
		String result = "cz";
		if (MethodExecutionContextTreadLocal.get().getUserId() != null) {
			User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
			result = user.getLanguageCode();
		}
		return result;
	}

	/**
	 * Create 'H' evaluation and add it to asset valuations
	 */
	public Evaluation createHTypeEvaluationByHaircutChange(CollateralAsset asset, String notes) {
		// The evaluation class follows the asset type: RealEstateEvaluation for functional units,
		// SecurityValuation for security assets, and plain Evaluation otherwise. The SecurityAsset
		// check runs last, so it wins if both apply.
		Evaluation evaluation = new Evaluation();
		if (asset instanceof FunctionalUnit) {
			evaluation = new RealEstateEvaluation();
		}
		if (asset instanceof SecurityAsset) {
			evaluation = new SecurityValuation();
		}
		// fetchAsset loads realizations and valuations for a persisted asset whose realizations
		// are not initialized, so the add below goes to a loaded collection.
		asset = fetchAsset(asset);
		EntityUtil.setBaseFields(evaluation);
		evaluation.setEvaluationType(CollateralSubtypeSettings.AllowedTypeOfManualValuation.H);
		evaluation.setEvaluationReason(Evaluation.EvaluationReasons.REEVALUATION.getText());
		evaluation.setAppraisalMethod("NA");
		// Copies the asset's current actual haircut, so the caller must set the new haircut before
		// calling. The evaluation is only attached to the asset here; nothing in this method saves
		// it.
		evaluation.setHaircutValue(asset.getActualHaircut());
		evaluation.setEvaluationFinishedDate(collateralAssetBatchHelper.getTodayWithTime());
		evaluation.setEvaluationNote(notes);
		evaluation.setState(RealEstateEvaluation.State.ACTIVE.toString());
		evaluation.setCollateralAsset(asset);
		asset.getValuations().add(evaluation);
		return evaluation;
	}

	/**
	 * Return true if asset has at least one realization with type 'Wholesale' (WH - Velkoobchod) or Value of lending back (LP - ZPP)
	 */
	private boolean isRevenueExists(CollateralAsset asset) {
		boolean result = false;
		// Realizations are loaded first when they are lazy. The loop stops at the first WH or LP
		// revenue, and no realizations means false.
		asset = fetchAsset(asset);
		if (CollectionUtils.isNotEmpty(asset.getRealizations())) {
			for (RealizationRevenue rr : asset.getRealizations()) {
				if ("WH".equals(rr.getRevenueType()) || "LP".equals(rr.getRevenueType())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * return true if all collaterals belonging to asset is terminated
	 */
	private boolean isAllCollateralTerminated(CollateralAsset asset) {
		// Starts as true, so a null or empty collateral set counts as all terminated. The state is
		// compared with the literal "terminated", so a null state counts as not terminated.
		boolean result = true;

		if (CollectionUtils.isNotEmpty(asset.getCollaterals())) {
			for (Collateral coll : asset.getCollaterals()) {
				if (!"terminated".equals(coll.getState())) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Null-default helper used by the temp value getters, so the arithmetic in
	 * calculateActualHairCut never meets null.
	 */
	public static BigDecimal checkNull(BigDecimal value, BigDecimal defaultValue) {
		if (value == null) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * Method returns value for calculation of haircut, returns maxHaircut value from defined for the asset
	 */
	public Pair<BigDecimal, Boolean> getTempMaxHaircut(CollateralAsset asset) {
		// One, meaning no cap, is returned with the jurisdiction flag false when the asset has no
		// type settings or its override flag is TRUE.
		BigDecimal tempMaxHaircut = BigDecimal.ONE;

		if (asset.getCollateralTypeSettings() != null && !BooleanUtils.isTrue(asset.getFlagOverrideMaxHaircut())) {

			boolean isJurisdiction = false;
			if (BooleanUtils.isTrue(asset.getCollateralTypeSettings().getCountrySpecificVRAvailable())) {

				// The youngest collateral's country of jurisdiction decides. A missing collateral
				// or a blank country falls back to the cmsCountry system property, so such assets
				// use the type's plain max haircut.
				Collateral youngestCollateral = getYoungestCollateral(asset);
				String collateralCountry = youngestCollateral != null ? youngestCollateral.getCountryOfJurisdiction() : "";

				String cmsCountry = systemPropertyManager.getPropertyValueAsString("cscollateral", "Collateral", "cmsCountry");
				if (StringUtils.isEmpty(collateralCountry)) {
					collateralCountry = cmsCountry;
				}

				if (cmsCountry.equals(collateralCountry)) {
					tempMaxHaircut = asset.getCollateralTypeSettings().getMaxHaircut();

				} else {

					tempMaxHaircut = BigDecimal.ZERO;
					// Matches "<country>:<digits>%" anywhere in the country-specific rates text.
					// For example, country "SK" and rates "SK:70%" capture 70, which is divided by
					// HUNDRED at scale 2 to give 0.7. With no match the cap stays zero.
					String regex = collateralCountry + ":(\\d+)%";
					Matcher matcher = Pattern.compile(regex).matcher(asset.getCollateralTypeSettings().getCountrySpecificValuationRates());

					if (matcher.find()) {
						BigDecimal value = new BigDecimal(matcher.group(1));
						tempMaxHaircut = value.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : value.divide(NullSafeBigDecimalMethod.HUNDRED.setScale(2,
							RoundingMode.HALF_UP));
					}

					if (asset.getCollateralTypeSettings().getMaxHaircut() != null) {
						// The jurisdiction flag is set only when the country rate differs from the
						// type's max haircut. A null type max haircut leaves it false.
						isJurisdiction = tempMaxHaircut.compareTo(asset.getCollateralTypeSettings().getMaxHaircut()) != 0;
					}

				}

			} else {
				tempMaxHaircut = asset.getCollateralTypeSettings().getMaxHaircut();
			}

			// A null max haircut yields zero here, which forces the minimum, and with it the
			// haircut before the liquidation check, to zero.
			return new Pair<>(checkNull(tempMaxHaircut, BigDecimal.ZERO), isJurisdiction);
		}

		return new Pair<>(tempMaxHaircut, false);
	}

	/**
	 * The latest createTime wins, and collaterals without a create time are skipped. Returns null
	 * when none has one. Ties keep the earlier-iterated collateral because after is strict.
	 */
	private Collateral getYoungestCollateral(CollateralAsset asset) {
		if (asset == null || CollectionUtils.isEmpty(asset.getCollaterals())) {
			return null;
		}
		Collateral youngest = null;
		for (Collateral collateral : asset.getCollaterals()) {
			if (collateral.getCreateTime() == null) {
				continue;
			}
			if (youngest == null || collateral.getCreateTime().after(youngest.getCreateTime())) {
				youngest = collateral;
			}
		}
		return youngest;
	}

	/**
	 * Method returns {@link CollateralTypeSettings#getNotValidInsuranceHaircutCorr()}, only if
	 * {@link CollateralAsset#getInsuranceNeeded()} == true && {@link CollateralAsset#getValidInsurance} = false and asset is not modeling
	 */
	public BigDecimal getTempNotValidInsuranceHaircutCorr(CollateralAsset asset) {
		BigDecimal tempNotValidInsuranceHaircutCorr = BigDecimal.ZERO;

		// A modeling asset counts as validly insured, so it never gets this correction. A null
		// setting for the correction gives zero.
		boolean isValidInsurance = collateralAssetBatchHelper.isAssetModeling(asset) || BooleanUtils.isTrue(asset.getValidInsurance());

		if (BooleanUtils.isTrue(asset.getInsuranceNeeded()) && !isValidInsurance && asset.getCollateralTypeSettings() != null) {
			tempNotValidInsuranceHaircutCorr = asset.getCollateralTypeSettings().getNotValidInsuranceHaircutCorr();
		}

		return checkNull(tempNotValidInsuranceHaircutCorr, BigDecimal.ZERO);
	}

	/**
	 * Method returns {@link CollateralTypeSettings#getMissingMonitoringHaircutCorr()} , only if
	 * {@link CollateralTypeSettings#getMonitoringRequired} == true && {@link CollateralAsset#getValidValuation()} = true &&
	 * {@link CollateralAsset#getValidMonitoring()} = false
	 */
	private BigDecimal getTempNotValidMonitoringCorr(CollateralAsset asset) {
		BigDecimal tempNotValidMonitoringCorr = BigDecimal.ZERO;

		/**
		 * for modeling asset, monitoring corr is always 0
		 **/
		if (!collateralAssetBatchHelper.isAssetModeling(asset) &&
			asset.getCollateralTypeSettings() != null &&
			BooleanUtils.isTrue(asset.getCollateralTypeSettings().getMonitoringRequired()) &&
			BooleanUtils.isTrue(asset.getValidValuation()) &&
			!BooleanUtils.isTrue(asset.getValidMonitoring())) {
			tempNotValidMonitoringCorr = asset.getCollateralTypeSettings().getMissingMonitoringHaircutCorr();
		}

		return checkNull(tempNotValidMonitoringCorr, BigDecimal.ZERO);
	}

	/**
	 * returns zero or Haircut corrections from collateralTypeSettings {@link CollateralTypeSettings#getNotValidValuationHaircutCorr1() ..2() ..3() ..4() ..5()} depending on number of years overdue
	 */
	public BigDecimal getTempNotValidValuationHaircutCorr(CollateralAsset asset) {
		BigDecimal tempNotValidValuationHaircutCorr = BigDecimal.ZERO;

		asset = CollateralAssetBatchHelper.getImplementation(asset);

		// Guarantee, financial guarantee and bill of exchange assets never get the valuation
		// correction, and neither do modeling assets. The type checks run on the object returned
		// by getImplementation.
		boolean isFloatingCollateralAsset = (asset instanceof FinancialGuaranteeAsset || asset instanceof GuaranteeAsset || asset instanceof BillOfExchangeAsset);

		boolean isValidValuation = isFloatingCollateralAsset || collateralAssetBatchHelper.isAssetModeling(asset)
			|| BooleanUtils.isTrue(asset.getValidValuation());
		if (!isValidValuation) {

			// A missing expected revaluation date is treated as five or more years overdue.
			long numberOfYearsMissingValuation = 5;// if dateOfExpectedRevaluation is NULL
			if (asset.getDateOfExpectedRevaluation() == null) {
				tempNotValidValuationHaircutCorr = getNotValidValuationHaircutCorr(asset, numberOfYearsMissingValuation);

			} else {

				// The difference is taken between the expected date and today. A result below zero
				// means revaluation is not yet due, so no correction applies.
				long days = CSDateRuleUtil.getDifferenceInDaysWithCheck(asset.getDateOfExpectedRevaluation(), collateralAssetBatchHelper.getToday());
				if (days > -1) {

					// Years are counted as 360-day years with one added: days 0 to 359 map to 1,
					// 360 maps to 2, and 1500 maps to 5 (1500 / 360 = 4, plus 1).
					numberOfYearsMissingValuation = days / 360;
					numberOfYearsMissingValuation += 1;

					tempNotValidValuationHaircutCorr = getNotValidValuationHaircutCorr(asset, numberOfYearsMissingValuation);
				}
			}
		}

		return checkNull(tempNotValidValuationHaircutCorr, BigDecimal.ZERO);
	}

	/**
	 * Years 1 to 4 pick the matching setting, and 5 or more picks the fifth. Zero or negative
	 * years give zero, and the caller turns a null setting into zero.
	 */
	private BigDecimal getNotValidValuationHaircutCorr(CollateralAsset asset, long numberOfYearsMissingValuation) {
		if (asset.getCollateralTypeSettings() != null) {
			if (numberOfYearsMissingValuation == 1) {
				return asset.getCollateralTypeSettings().getNotValidValuationHaircutCorr1();
			} else if (numberOfYearsMissingValuation == 2) {
				return asset.getCollateralTypeSettings().getNotValidValuationHaircutCorr2();
			} else if (numberOfYearsMissingValuation == 3) {
				return asset.getCollateralTypeSettings().getNotValidValuationHaircutCorr3();
			} else if (numberOfYearsMissingValuation == 4) {
				return asset.getCollateralTypeSettings().getNotValidValuationHaircutCorr4();
			} else if (numberOfYearsMissingValuation >= 5) {
				return asset.getCollateralTypeSettings().getNotValidValuationHaircutCorr5();
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns one only for a non-modeling functional unit that meets one of two conditions. Either
	 * its actual valuation is of type L1 or L2, or its actual real estate valuation shares its
	 * evaluationId with an Active L1 or L2 real estate evaluation of the asset. Otherwise it
	 * returns zero. One forces the final haircut to one.
	 */
	private BigDecimal getTempLiquidationValue(CollateralAsset asset) {
		if (asset instanceof FunctionalUnit && asset.getActualValuation() != null && !collateralAssetBatchHelper.isAssetModeling(asset)) {
			BigDecimal result = BigDecimal.ZERO;
			if (Arrays.asList("L1", "L2").contains(asset.getActualValuation().getEvaluationType())) {
				result = BigDecimal.ONE;
			} else if (asset.getActualValuation() instanceof RealEstateEvaluation
				&& (((RealEstateEvaluation) asset.getActualValuation()).getEvaluationId() != null)) {
				Set<Evaluation> evaluations = asset.getValuations();
				// When the valuation set is not initialized, a fresh copy is loaded through the
				// asset manager by asset id.
				if (!Hibernate.isInitialized(asset.getValuations())) {
					evaluations = new HashSet<>(EJBHelper.getInstance().getEjb(CollateralAssetManager.class).fetchValuations(asset.getId()));
				}
				final BigDecimal evaluationID = ((RealEstateEvaluation) asset.getActualValuation()).getEvaluationId();
				if (!FluentIterable.from(evaluations).filter(RealEstateEvaluation.class)
					.filter(new Predicate<RealEstateEvaluation>() {
						@Override
						public boolean apply(RealEstateEvaluation evaluation) {
							return "Active".equals(evaluation.getState()) && evaluationID.equals(evaluation.getEvaluationId())
								&& Arrays.asList("L1", "L2").contains(evaluation.getEvaluationType());
						}
					}).isEmpty()) {
					result = BigDecimal.ONE;
				}
			}
			return result;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Method returns value for calculation of haircut, returns
	 * {@link PortfolioGuarantee#getMaxHaircut()} from {@link FinancialGuaranteeAsset#getPortfolioGuarantee()}
	 */
	public BigDecimal getTempMaxPortfolioHaircut(CollateralAsset asset) {
		// Only a financial guarantee asset with a portfolio guarantee gets a cap here. All other
		// assets get one, meaning no cap, and a null portfolio max haircut yields zero.
		BigDecimal tempMaxPortfolioHaircut = BigDecimal.ONE;

		asset = CollateralAssetBatchHelper.getImplementation(asset);
		if (asset instanceof FinancialGuaranteeAsset) {
			asset = fetchFinancialGuaranteeAssetPortfolioGuarantee((FinancialGuaranteeAsset) asset);

			if (((FinancialGuaranteeAsset) asset).getPortfolioGuarantee() != null) {
				tempMaxPortfolioHaircut = ((FinancialGuaranteeAsset) asset).getPortfolioGuarantee().getMaxHaircut();
			}
		}

		return checkNull(tempMaxPortfolioHaircut, BigDecimal.ZERO);
	}

	/**
	 * Method returns value for calculation of haircut, returns null or the reduction correction derived from issuer ratings,
	 * only if {@link CollateralTypeSettings#getNotFixedValuation()} == true
	 */
	public BigDecimal getTempReductionCorr(CollateralAsset asset, boolean eodMode) {

		// In end-of-day mode the issuer correction is computed even when the rating reduction does
		// not apply. That path also records the chosen issuer and rating date on the asset.
		int result = 0;
		if (eodMode) {
			result = getMaxTempReductionCorr(asset, eodMode);
		}

		if (!CollectionUtils.isEmpty(asset.getCollaterals())) {
			// Applies only when the asset has collaterals and its type settings have the
			// not-fixed-valuation flag TRUE and a rating haircut schema set. Otherwise null tells
			// the caller that the reduction does not apply.
			if (asset.getCollateralTypeSettings() != null && BooleanUtils.isTrue(asset.getCollateralTypeSettings().getNotFixedValuation())
				&& asset.getCollateralTypeSettings().getApplyRatingHaircutCut() != null) {

				if (!eodMode) {
					result = getMaxTempReductionCorr(asset, eodMode);
				}

				// The integer percentage becomes a fraction: for example, 20 divided by HUNDRED at
				// scale 2 gives 0.2.
				return BigDecimal.valueOf(result).divide(NullSafeBigDecimalMethod.HUNDRED.setScale(2, RoundingMode.HALF_UP));
			}
		}

		return null;
	}

	/**
	 * Collects issuer roles by asset type. A bill of exchange uses its avals, or its emitter when
	 * it has none; a financial guarantee uses its issuers; a guarantee uses its guarantee issuer
	 * when set. Other asset types give zero. Outside end-of-day mode the roles are fetched first.
	 */
	private int getMaxTempReductionCorr(CollateralAsset asset, boolean eodMode) {
		Pair<Integer, PartnerRole> result = new Pair<>(0, null);
		List<PartnerRole> roles = Lists.newArrayList();

		asset = CollateralAssetBatchHelper.getImplementation(asset);
		if (asset instanceof BillOfExchangeAsset) {

			if (!eodMode) {
				asset = fetchBillOfExchangeAssetPartnerRole((BillOfExchangeAsset) asset);
			}

			// get issuers
			Set<BoeAval> boeIssuer = ((BillOfExchangeAsset) asset).getAvals();

			if (CollectionUtils.isEmpty(boeIssuer)) {
				// The emitter may be null, and the rating loop skips null entries.
				roles.add((((BillOfExchangeAsset) asset).getEmitter()));
			} else {
				roles.addAll(boeIssuer);
			}

			if (!CollectionUtils.isEmpty(roles)) {
				result = getMaxTempReductionCorr(roles, asset.getCollateralTypeSettings()
					.getApplyRatingHaircutCut(), eodMode);
			}

		} else if (asset instanceof FinancialGuaranteeAsset) {

			if (!eodMode) {
				asset = fetchFinancialGuaranteeAssetPartnerRole((FinancialGuaranteeAsset) asset);
			}

			// getIssuers is added as a single role, so the list is never empty and the rating loop
			// always runs for this type.
			roles.add(((FinancialGuaranteeAsset) asset).getIssuers());

			if (!CollectionUtils.isEmpty(roles)) {
				result = getMaxTempReductionCorr(roles, asset.getCollateralTypeSettings()
					.getApplyRatingHaircutCut(), eodMode);
			}

		} else if (asset instanceof GuaranteeAsset) {

			if (!eodMode) {
				asset = fetchGuaranteeAssetPartnerRole((GuaranteeAsset) asset);
			}

			if (((GuaranteeAsset) asset).getGuaranteeIssuer() != null) {
				roles.add((((GuaranteeAsset) asset).getGuaranteeIssuer()));
			}

			if (!CollectionUtils.isEmpty(roles)) {
				result = getMaxTempReductionCorr(roles, asset.getCollateralTypeSettings()
					.getApplyRatingHaircutCut(), eodMode);
			}
		}

		// Only end-of-day runs record the chosen issuer. When no issuer was chosen, the asset is
		// left unchanged.
		if (eodMode) {
			checkIfIssuerChanged(result.getSecond(), asset);
		}

		return result.getFirst();
	}

	/**
	 * If the issuer is the same as the stored one, only the stored rating date is refreshed when
	 * it differs from the issuer's current date, possibly to null. For a new issuer its id is
	 * stored, and its rating date is copied if the partner has a rating; otherwise the previous
	 * date stays.
	 */
	private void checkIfIssuerChanged(PartnerRole issuer, CollateralAsset asset) {
		if (issuer == null || issuer.getId() == null || asset == null) {
			return;
		}

		if (asset.getCurrentIssuerId() != null && asset.getCurrentIssuerId().equals(issuer.getId())) {
			Date ratingDate = null;
			if (issuer.getPartner() != null && issuer.getPartner().getFscsClientRating() != null) {
				ratingDate = issuer.getPartner().getFscsClientRating().getRatingDate();
			}

			if (asset.getCurrentIssuerRatingDate() != null && !asset.getCurrentIssuerRatingDate().equals(ratingDate) || ratingDate != null
				&& !ratingDate.equals(asset.getCurrentIssuerRatingDate())) {
				asset.setCurrentIssuerRatingDate(ratingDate);
			}

			return;
		}

		asset.setCurrentIssuerId(issuer.getId());

		// get date of rating of selected issuer
		if (issuer.getPartner() != null && issuer.getPartner().getFscsClientRating() != null) {
			asset.setCurrentIssuerRatingDate(issuer.getPartner().getFscsClientRating().getRatingDate());
		}
	}

	/**
	 * Picks the issuer with the lowest correction in whole percent. A rated issuer's correction is
	 * the rule's String result parsed as an int. An unrated issuer takes the current best value,
	 * which starts at 100. The first non-null role is always taken, and later roles only when
	 * isBetterIssuer says so. With no rated issuer the correction is zero, but the chosen role is
	 * still returned.
	 */
	private Pair<Integer, PartnerRole> getMaxTempReductionCorr(List<PartnerRole> roles, String applyRatingHaircut, boolean eodMode) {
		int maxReductionCorr = 100;
		PartnerRole maxReductionIssuer = null;
		// One firing context is shared by all issuers, and the schema variable is set again before
		// each firing.
		WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		boolean foundAnything = false;

		for (PartnerRole partnerRole : roles) {

			if (partnerRole == null) { // when its 1st issuer on BoeAsset is null
				continue;
			}
			int tempReductionCorr = maxReductionCorr;
			PartnerRole tempPartnerRole = null;
			// End-of-day mode uses roles as loaded; otherwise the partner and its rating chain are
			// fetched when not initialized.
			if (eodMode) {
				tempPartnerRole = partnerRole;
			} else {
				tempPartnerRole = fetchPartnerRole(partnerRole);
			}

			Date tempRatingDate = null;
			String tempName = null;
			if (tempPartnerRole.getPartner() != null && tempPartnerRole.getPartner().getFscsClientRating() != null
				&& tempPartnerRole.getPartner().getFscsClientRating().getClientRating() != null) {
				Partner partner = tempPartnerRole.getPartner();
				tempRatingDate = partner.getFscsClientRating().getRatingDate();
				tempName = partner.getUnifiedName();
				ruleFiringContext.addCustomVariable("appliedReductionSchema", applyRatingHaircut);
				tempReductionCorr = Integer.valueOf((String) ruleExecutor.fireRule("maxHaircutByRating", partner, ruleFiringContext));
				foundAnything = true;
			}

			if (maxReductionIssuer == null || isBetterIssuer(maxReductionCorr, maxReductionIssuer, tempReductionCorr, tempPartnerRole, tempRatingDate, tempName)) {
				maxReductionCorr = tempReductionCorr;
				maxReductionIssuer = tempPartnerRole;
			}
		}
		if (!foundAnything) {
			maxReductionCorr = 0; // no rated issuer found -> we have to apply no haircut
		}
		return new Pair<>(maxReductionCorr, maxReductionIssuer);
	}

	/**
	 * Preference order is a lower correction, then a newer rating date, then the name that sorts
	 * first under Czech collation, then the higher role id. If the current best lacks a partner,
	 * rating or rating date, an error is logged and only the corrections are compared.
	 */
	private boolean isBetterIssuer(int maxReductionCorr, PartnerRole maxReductionIssuer, int tempReductionCorr, PartnerRole tempPartnerRole, Date tempRatingDate, String tempName) {
		if (maxReductionIssuer == null || maxReductionIssuer.getPartner() == null || maxReductionIssuer.getPartner().getFscsClientRating() == null
			|| maxReductionIssuer.getPartner().getFscsClientRating().getRatingDate() == null) {
			logger.error(maxReductionIssuer == null ? "Issuer does not exists" : String.format(
				"Issuer (%d) does not have necessary data (partner/fscsClientRating/ratingDate)!", maxReductionIssuer.getId()));
			return tempReductionCorr < maxReductionCorr;
		}
		if (tempReductionCorr < maxReductionCorr) {
			return true;
		} else if (tempReductionCorr > maxReductionCorr) {
			return false;
		} else {
			if (tempRatingDate == null) { // we can't find any better as both has the same reduction corr and temp is null -> no replacement
				return false;
			} else {
				int ratigDateCompare = tempRatingDate.compareTo(maxReductionIssuer.getPartner().getFscsClientRating().getRatingDate());
				if (ratigDateCompare > 0) {
					return true;
				} else if (ratigDateCompare < 0) {
					return false;
				} else { // dates are equal
					if (tempName == null) { // we can't find any better as both have same reduction corr and rating date and temp is null -> no replacement
						return false;
					} else {
						int nameCompare = Collator.getInstance(new Locale("cs", "CZ")).compare(tempName, maxReductionIssuer.getPartner().getUnifiedName());
						if (nameCompare < 0) {
							return true;
						} else if (nameCompare > 0) {
							return false;
						} else { // temp name equals to maxReducitonIssuerName e.g. twins
							return tempPartnerRole.getId().compareTo(maxReductionIssuer.getId()) > 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Queries only for a persisted asset whose emitter, debtors or avals are uninitialized. Associations
	 * from the reloaded row are copied into the given instance, so callers keep their own
	 * instance.
	 */
	public BillOfExchangeAsset fetchBillOfExchangeAssetPartnerRole(BillOfExchangeAsset asset) {

		boolean emmiterOk = Hibernate.isInitialized(asset.getEmitter());
		boolean debtorsOk = Hibernate.isInitialized(asset.getDebtors());
		boolean avalsOk = Hibernate.isInitialized(asset.getAvals());
		if (asset.getId() != null && (!emmiterOk || !debtorsOk || !avalsOk)) {

			Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<>();
			params.put("assetId", asset.getId());
			List<Join> joins = Lists.newArrayList();
			if (!emmiterOk) {
				joins.add(new Join("emitter"));
			}
			if (!debtorsOk) {
				joins.add(new Join("debtors"));
			}
			if (!avalsOk) {
				joins.add(new Join("avals"));
			}

			List<BillOfExchangeAsset> assets = crudManager.findByExpression(BillOfExchangeAsset.class, filter, null, params, joins, null, null, false);
			// If no row matches, the asset is returned with those associations still
			// uninitialized.
			if (CollectionUtils.isNotEmpty(assets)) {
				if (!emmiterOk) {
					asset.setEmitter(assets.get(0).getEmitter());
				}
				if (!debtorsOk) {
					asset.setDebtors(assets.get(0).getDebtors());
				}
				if (!avalsOk) {
					asset.setAvals(assets.get(0).getAvals());
				}
			}
			return asset;
		} else {
			return asset;
		}
	}

	/**
	 * Loads the issuers of a persisted asset whose issuers are not initialized, onto the given
	 * instance. When no row matches, fetchFinancialGuaranteeAsset returns this same asset, so the
	 * issuers are set back unchanged.
	 */
	private FinancialGuaranteeAsset fetchFinancialGuaranteeAssetPartnerRole(FinancialGuaranteeAsset asset) {
		if (asset.getId() != null && !Hibernate.isInitialized(asset.getIssuers())) {

			List<Join> joins = Lists.newArrayList(new Join("issuers"));

			FinancialGuaranteeAsset fgAsset = fetchFinancialGuaranteeAsset(asset, joins);
			asset.setIssuers(fgAsset.getIssuers());
			return asset;
		} else {
			return asset;
		}
	}

	/**
	 * Uses the same pattern for the portfolio guarantee: it is copied from the reloaded row onto
	 * the given instance.
	 */
	private FinancialGuaranteeAsset fetchFinancialGuaranteeAssetPortfolioGuarantee(FinancialGuaranteeAsset asset) {
		if (asset.getId() != null && !Hibernate.isInitialized(asset.getPortfolioGuarantee())) {

			List<Join> joins = Lists.newArrayList(new Join("portfolioGuarantee"));

			FinancialGuaranteeAsset fgAsset = fetchFinancialGuaranteeAsset(asset, joins);
			asset.setPortfolioGuarantee(fgAsset.getPortfolioGuarantee());
			return asset;
		} else {
			return asset;
		}
	}

	/**
	 * Queries by id with the given joins and returns the first row, or the given asset when no row
	 * matches.
	 */
	private FinancialGuaranteeAsset fetchFinancialGuaranteeAsset(FinancialGuaranteeAsset asset, List<Join> joins) {

		Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
		Map<String, Object> params = new HashMap<>();
		params.put("assetId", asset.getId());
		List<FinancialGuaranteeAsset> assets = crudManager.findByExpression(FinancialGuaranteeAsset.class, filter, null, params, joins, null, null,
			false);
		if (CollectionUtils.isNotEmpty(assets)) {
			return assets.get(0);
		}
		return asset;
	}

	/**
	 * Loads the guarantee issuer of a persisted asset whose issuer is not initialized. When no row
	 * matches, the asset keeps its uninitialized issuer.
	 */
	private GuaranteeAsset fetchGuaranteeAssetPartnerRole(GuaranteeAsset asset) {
		if (asset.getId() != null && !Hibernate.isInitialized(asset.getGuaranteeIssuer())) {

			Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<>();
			params.put("assetId", asset.getId());
			List<Join> joins = Lists.newArrayList(new Join("guaranteeIssuer"));
			List<GuaranteeAsset> assets = crudManager.findByExpression(GuaranteeAsset.class, filter, null, params, joins, null, null, false);
			if (CollectionUtils.isNotEmpty(assets)) {
				asset.setGuaranteeIssuer(assets.get(0).getGuaranteeIssuer());
			}

			return asset;
		} else {
			return asset;
		}
	}

	private PartnerRole fetchPartnerRole(PartnerRole partnerRole) {

		// Checks the chain partner, rating holder and client rating. Each flag requires the one
		// before it, so a break at any level, whether uninitialized or null, joins that level and
		// every deeper one. For example, a null partner joins all three.
		boolean partnerOk = Hibernate.isInitialized(partnerRole.getPartner()) && partnerRole.getPartner() != null;
		boolean fscsClientRatingOk = partnerOk && Hibernate.isInitialized(partnerRole.getPartner().getFscsClientRating())
			&& partnerRole.getPartner().getFscsClientRating() != null;
		boolean clientRatingOk = fscsClientRatingOk && Hibernate.isInitialized(partnerRole.getPartner().getFscsClientRating().getClientRating());
		if (partnerRole.getId() != null && (!partnerOk || !fscsClientRatingOk || !clientRatingOk)) {

			Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("roleId"), Operator.EQUAL);

			Map<String, Object> params = new HashMap<>();
			params.put("roleId", partnerRole.getId());
			List<Join> joins = Lists.newArrayList();
			if (!partnerOk) {
				joins.add(new Join("partner"));
			}
			if (!fscsClientRatingOk) {
				joins.add(new Join("partner.fscsClientRating"));
			}
			if (!clientRatingOk) {
				joins.add(new Join("partner.fscsClientRating.clientRating"));
			}

			List<PartnerRole> roles = crudManager.findByExpression(PartnerRole.class, filter, null, params, joins, null, null, false);
			if (CollectionUtils.isNotEmpty(roles)) {
				// The reloaded partner is unproxied and set on the given role, so the caller's
				// instance carries the loaded rating data.
				partnerRole.setPartner(EntityUtil.unproxy(roles.get(0).getPartner()));

			}
			return partnerRole;
		} else {
			return partnerRole;
		}
	}

	private CollateralAsset fetchAsset(CollateralAsset asset) {
		// Only uninitialized realizations trigger the query, but both realizations and valuations
		// are copied from the reloaded row onto the given instance.
		if (asset.getId() != null && !Hibernate.isInitialized(asset.getRealizations())) {

			Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<>();
			params.put("assetId", asset.getId());
			List<Join> joins = Lists.newArrayList(new Join("realizations"));
			List<CollateralAsset> assets = crudManager.findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
			if (CollectionUtils.isNotEmpty(assets)) {
				asset.setRealizations(assets.get(0).getRealizations());
				asset.setValuations(assets.get(0).getValuations());
			}
			return asset;
		} else {
			return asset;
		}
	}

}
