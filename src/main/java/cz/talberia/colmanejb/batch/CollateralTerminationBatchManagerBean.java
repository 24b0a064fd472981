/*
 * Decides and carries out terminations of loans and collaterals, and sends the notifications and
 * processing flags tied to them. For a loan, a rule decides whether the loan is terminated or put
 * back to active. A terminated loan has its amounts zeroed, its termination transition's post
 * functions run, and its models and partner roles updated. For a collateral, termination goes
 * ahead only once every linked loan is terminated. It then passes through a grace period date
 * computed from system properties, and a later run terminates it once that date is reached.
 * Transitions are not run through the state machine; the code sets state fields, saves, and calls
 * the configured post functions itself through callTransitionPostFunctions.
 */
package cz.talberia.colmanejb.batch;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.SuperManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CollateralTerminationBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.rules.NotificationRules;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.statemachine.FunctionExecutor;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Hibernate;
import org.slf4j.LoggerFactory;

/**
 * This batch process is responsible for calculating and executing collateral terminations. Collateral
 * termination is triggered by loan termination.
 */
@Stateless
public class CollateralTerminationBatchManagerBean extends CSBatchManagerBean implements CollateralTerminationBatchManager {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CollateralTerminationBatchManagerBean.class);

	/**
	 * Transition id used both to look up the collateral's post functions and as the value stored
	 * in lastTransition on termination.
	 */
	private static final String COLLATERAL_TERMINATE_TRANSITION = "activated-to-terminated";
	/**
	 * Loan counterpart of the collateral transition id, used the same two ways when a loan is
	 * terminated.
	 */
	private static final String LOAN_TERMINATE_TRANSITION = "active-to-Terminated";

	/**
	 * Globally used variable for notification regularity
	 */
	public static final String NOTIFICATION_REGULARITY = "notificationRegularity";

	/** Logical decider used for calculation whether to terminate loan or not */
	public static final String TERMINATE_LOAN_DECIDER_RULE = "terminateLoanLogicalDecider";

	/**
	 * Number of remaining days used throughout system
	 */
	public static final String REMAINING_DAYS = "remainingDays";

	/**
	 * Approval state of terminated entities.
	 */
	public static final String LEGAL_TERMINATED = "legalTerminated";
	
	/**
	 * Processing flag names. NTF3042 marks a collateral whose grace period was set while the
	 * release workflow could not start; NTF3042DONE marks it once notification 3042 has been sent
	 * for it.
	 */
	public static final String PROCESSING_FLAGS_LOAN_RECENTLY_TERMINATED = "LOAN_RECENTLY_TERMINATED";
	public static final String PROCESSING_FLAGS_NTF3042 = "NTF3042";
	public static final String PROCESSING_FLAGS_NTF3042DONE = "NTF3042DONE";
	
	/**
	 * Shared formatter that renders the system date into the "sysdate" attribute of notification
	 * 3038.
	 */
	public static final ConcurrentSimpleDateFormat dateFormatYyyyMMdd = new ConcurrentSimpleDateFormat("yyyy/MM/dd");

	@EJB
	private StateMachineManager stateMachineManager;

	@EJB
	private CSNotificationManager notificationManager;

	/**
	 * Evaluates the loan termination decider rule in
	 * doTerminateCollateralDueToLoanTerminationTask.
	 */
	@EJB
	private RuleExecutor ruleExecutor;

	@EJB
	private CollateralManager collateralManager;
	
	@EJB
	private ModelingManager modelingManager;

	@EJB
	private DescriptionManager descriptionManager;
	
	@EJB
	private PartnerRoleManager partnerRoleManager;

	/**
	 * Runs the post functions configured on a transition of the entity's state machine without
	 * starting a real transition, against a transition instance and context built here. Callers
	 * set the state fields and save the entity themselves, so any function whose reference id ends
	 * with saveBusinessEntityMethod is skipped. Functions whose reference id is in
	 * excludedReferenceIds are skipped too.
	 */
	public void callTransitionPostFunctions (MethodExecutionContext executionContext, AuditedEntity<?> entity,
			String transitionId, Set<String> excludedReferenceIds) {
		// A null exclusion set is treated as empty, so every eligible function runs.
		if (excludedReferenceIds == null) {
			excludedReferenceIds = new HashSet<>();
		}
		// getTransition is assumed to find the given id; the result is dereferenced at once.
		StateMachineTransition transition = stateMachineManager.getStateMachine(entity, null).getTransition(transitionId);
		List<Function> functions = transition.getConfiguration().getPostFunctions();
		FunctionExecutor executor = EJBHelper.getInstance().getEjb(FunctionExecutor.class);
		// The transition instance carries the entity, the state machine's entity id, the
		// transition id and the calling user, and is handed to each executed function.
		StateMachineTransitionInstance transitionInstance = new StateMachineTransitionInstance(
				(BusinessEntityHolder<?>) entity, stateMachineManager.getStateMachine(entity, null)
						.getStatMachineEntityId(), transition.getId(), executionContext.getUserId());
		transitionInstance.setEntityInfo(new EntityInfo());
		TransitionExecutionContext ctx = createTransitionExecutionContext(entity, transition.getId(),
				executionContext.getUserId());
		// A function runs only if it is non-null, has a non-empty reference id, is not excluded
		// and is not the save method. Functions run in their configured order.
		for (Function function : functions) {
			if (function != null && StringUtils.isNotEmpty(function.getReferenceId())
					&& !excludedReferenceIds.contains(function.getReferenceId())
					&& !function.getReferenceId().endsWith("saveBusinessEntityMethod")) {
				executor.executeFunction(function, transitionInstance, ctx);
			}
		}
	}

	/**
	 * Loads the loan by id and runs the termination decision. Partner descriptions are
	 * recalculated only after that decision has saved the loan.
	 */
	public void doTerminateCollateralDueToLoanTerminationTask (Long loanId, MethodExecutionContext executionContext) {
		BasicLoan loan = find(BasicLoan.class, loanId);
		doTerminateCollateralDueToLoanTerminationTask(loan, executionContext);
		updateDebtorDescription(loan, executionContext);
	}

	/**
	 * Recalculates partner descriptions on every collateral reached through the loan's collateral
	 * links and relation change items, and on each distinct collateral asset behind them, saving
	 * each one. A null loan or a loan without collateral links does nothing.
	 */
	private void updateDebtorDescription (BasicLoan loan, MethodExecutionContext executionContext) {
		if (loan == null) {
			return;
		}

		// If either collection is still an uninitialised lazy proxy, both are reloaded in one
		// query before they are read.
		if (!Hibernate.isInitialized(loan.getLoanCollateralLinks()) || !Hibernate.isInitialized(loan.getRelationChangeItems())) {
			loadNecessaryRelations(loan);
		}

		if (CollectionUtils.isEmpty(loan.getLoanCollateralLinks())) {
			return;
		}

		// Assets already processed are remembered across both loops, so an asset shared by several
		// collaterals is recalculated and saved once. A collateral found in both lists is still
		// processed twice.
		Set<CollateralAsset> ready = new HashSet<>();
		for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
			if (loanCollateralLink.getCollateral() == null) {
				continue;
			}
			Collateral collateral = loanCollateralLink.getCollateral();
			CollateralAsset asset = loanCollateralLink.getCollateral().getCollateralAsset();
			descriptionManager.calculateLoanPartnersDescription(collateral);
			save(collateral, executionContext);

			if (asset != null && !ready.contains(asset)) {
				descriptionManager.calculateLoanPartnersDescription(asset);
				save(asset, executionContext);

				ready.add(asset);
			}
		}

		// Relation change items can point to collaterals that are no longer in the loan's links;
		// these get the same treatment.
		for (RelationChangeItem relationChangeItem : loan.getRelationChangeItems()) {
			if (relationChangeItem.getCollateral() == null) {
				continue;
			}
			Collateral collateral = relationChangeItem.getCollateral();
			CollateralAsset asset = relationChangeItem.getCollateral().getCollateralAsset();
			descriptionManager.calculateLoanPartnersDescription(collateral);
			save(collateral, executionContext);

			if (asset != null && !ready.contains(asset)) {
				descriptionManager.calculateLoanPartnersDescription(asset);
				save(asset, executionContext);

				ready.add(asset);
			}
		}
	}

	/**
	 * Re-reads the loan by id with both collections joined and copies them onto the passed
	 * instance. If the query finds nothing, the loan keeps its current collections.
	 */
	private void loadNecessaryRelations (BasicLoan loan) {
		Map<String, Object> params = new HashMap<>();
		params.put("entityId", loan.getId());
		Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"),
				Operator.EQUAL);
		List<Join> joins = Lists.newArrayList(new Join("loanCollateralLinks"), new Join("relationChangeItems"));
		List<BasicLoan> entities = getCrudManager().findByExpression(BasicLoan.class, filter, null, params, joins,
				null, null, false);

		// Only the first result is used; filtering on id yields at most one loan.
		if (CollectionUtils.isNotEmpty(entities)) {
			loan.setLoanCollateralLinks(entities.get(0).getLoanCollateralLinks());
			loan.setRelationChangeItems(entities.get(0).getRelationChangeItems());
		}
	}

	/**
	 * Fires the termination decider rule for the loan. If it answers true, the loan is terminated.
	 * Otherwise a loan not in state "active" is reactivated, and an active loan is left as it is.
	 */
	public void doTerminateCollateralDueToLoanTerminationTask (BasicLoan loan, MethodExecutionContext executionContext) {
		// Stores the context in a thread local before any rule or post function runs.
		MethodExecutionContextTreadLocal.set(executionContext);

		WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
		logger.debug("Firing terminateLoanDecider for loan:" + loan.getId());

		// The rule's result is cast to Boolean and unboxed in the following if.
		Boolean terminateLoan = (Boolean) ruleExecutor.fireRule(TERMINATE_LOAN_DECIDER_RULE, loan,
				ruleFiringContext);

		if (terminateLoan) { // terminate loan
			boolean isRecentlyTerminated = false;
			logger.debug("Loan:" + loan.getId() + " should be terminated. Triggering loan termination transition.");
			
			// The termination date is set, and the loan flagged as recently terminated, only when
			// the loan was not already "Terminated" or had no date. A rerun on a terminated loan
			// therefore keeps the original date and does not activate the models again.
			if (!"Terminated".equals(loan.getState()) || loan.getTerminationDate() == null) {
				loan.setTerminationDate(new Date());
				isRecentlyTerminated = true;
				addProcessingFlag(PROCESSING_FLAGS_LOAN_RECENTLY_TERMINATED, loan);
			}
			loan.setState("Terminated");
			loan.setApprovalState(LEGAL_TERMINATED);

			// A terminated loan keeps no risk, principal or outstanding amounts, in either
			// currency variant.
			loan.setActualResult(null);
			loan.setRiskValue(BigDecimal.ZERO);
			loan.setRiskValueBCCY(BigDecimal.ZERO);
			loan.setPrinciple(BigDecimal.ZERO);			
			loan.setPrincipleBCCY(BigDecimal.ZERO);			
			loan.setPrincipleAndInterest(BigDecimal.ZERO);
			loan.setPrincipleAndInterestBCCY(BigDecimal.ZERO);
			
			loan.setBsOutstanding(BigDecimal.ZERO);
			loan.setBsOutstandingBCCY(BigDecimal.ZERO);
			loan.setBsOutstandingPlusOffBall(BigDecimal.ZERO);
			loan.setBsOutstandingPlusOffBallBCCY(BigDecimal.ZERO);
			
			loan.setLastTransition(LOAN_TERMINATE_TRANSITION);
			loan.setApprovalState(LEGAL_TERMINATED);
			addProcessingFlag("TERMINATE_LOAN", loan);

			// The loan is saved before the post functions run, since they do not save it
			// themselves.
			save(loan, executionContext);
			callTransitionPostFunctions(executionContext, loan, LOAN_TERMINATE_TRANSITION, null);
			
			// The 90-day window is taken from the JVM clock, not from the system date used
			// elsewhere in this bean. For example, a run on 10 May gives roughly 9 February as the
			// cut-off.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -90); // - 90 days
			Date threeMonthBefor = cal.getTime();
			
			Loan l = find(Loan.class, loan.getId());
			// Notification 1541 is considered only for a freshly loaded Loan matching these exact
			// source system, status and depreciation codes.
			if (l != null 
					&& "SB".equals(l.getSourceSystemId())
					&& "8".equals(l.getStatus())
					&& ("2".equals(l.getStatusDepreciation())
					|| "3".equals(l.getStatusDepreciation())) //sub statusDepreciation values 
					) {
				// Iterates over a copy of the link list. Activated collaterals qualify, and so do
				// terminated ones whose validTo falls after the 90-day cut-off.
				for (LoanCollateralLink link : Lists.newArrayList(l.getLoanCollateralLinks())) {
					// status collateral activated OR (state collateral is terminated AND validTo is within 3 months)
					if ("activated".equals(link.getCollateral().getState())
							|| ("terminated".equals(link.getCollateral().getState()) && threeMonthBefor.before(link.getCollateral().getValidTo()))) {
						CollateralAsset asset = link.getCollateral().getCollateralAsset();
						// no realizations and a positive base value (or actual haircut for floating assets)
						if (asset.getRealizations().isEmpty() && (
								!asset.isFloatingAsset() && asset.getBaseValue().compareTo(BigDecimal.ZERO) > 0 || 
								asset.isFloatingAsset() && asset.getActualHaircut().compareTo(BigDecimal.ZERO) > 0 )) {
							// One notification 1541 is fired per qualifying asset link, carrying
							// the loan as the "loan" attribute.
							Map<String, Object> customAttrs = new HashMap<>();
							customAttrs.put("loan", l);
							notificationManager.fireNotification("1541", asset, customAttrs, getMethodExecutionContext());
						}
					}
				}
			}
			
			// Models related to the loan are activated only on the run that first terminated it.
			if (isRecentlyTerminated) {
				List<ModelingEntity> models = modelingManager.getRelatedModelings(loan);
				modelingManager.activateModels(models, executionContext);
			}
			
			// Partner roles are terminated on every run where the rule says terminate, including
			// reruns.
			partnerRoleManager.terminatePartnerRoles(loan, executionContext);

			logger.debug("Loan:" + loan.getId() + " terminated.");
		} else { // set loan to active and keep active properties
			// Reactivation clears the termination date and resets the approval state to "legal".
			// It also removes the grace period date from the loan's activated collaterals, so they
			// restart the grace calculation if the loan terminates again.
			if (!loan.getState().equals("active")) {
				loan.setState("active");
				loan.setApprovalState("legal");
				loan.setTerminationDate(null);

				save(loan, executionContext);

				// activated collaterals of the loan cannot keep a grace period date
				updateCollaterals(loan, executionContext);
				logger.debug("Loan:" + loan.getId() + " activated.");
			} else {
				logger.debug("Loan:" + loan.getId() + " processed.");
			}
		}
	}
	
	/**
	 * Only collaterals in state "activated" are changed and saved; links of other states are left
	 * untouched.
	 */
	private void updateCollaterals (BasicLoan loan, MethodExecutionContext executionContext) {
		if (CollectionUtils.isNotEmpty(loan.getLoanCollateralLinks())) {
			for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
				if ("activated".equals(loanCollateralLink.getCollateral().getState())) {
					loanCollateralLink.getCollateral().setGracePeriodDate(null);
					save(loanCollateralLink.getCollateral(), executionContext);
				}
			}
		}
	}

	/**
	 * Loads the collateral in one query that eagerly fetches its containers and actual result,
	 * then runs the termination calculation on it. The query expects exactly one collateral for
	 * the id.
	 */
	public void doCollateralTermination (Long activeCollId, MethodExecutionContext executionContext) throws Exception {
		String jpql = "select collateral from Collateral collateral left join fetch collateral.prnRecPAgContainer prnRecPAgContainer left join fetch collateral.prnCorpCompSharePledgeAgrmContainer prnCorpCompSharePledgeAgrmContainer left join fetch collateral.prnBondDetailsContainer prnBondDetailsContainer left join fetch collateral.prnCorpMovablePledgeAgrContainer prnCorpMovablePledgeAgrContainer left join fetch collateral.prnSecLoansContainer prnSecLoansContainer left join fetch collateral.actualResult actualResult left join fetch collateral.prnSubordinateDetailsContainer prnSubordinateDetailsContainer left join fetch collateral.prnREItemPledgeShareContainer prnREItemPledgeShareContainer left join fetch collateral.prnSecurityPledgeContainer prnSecurityPledgeContainer where collateral.id = ?";
		Collateral activeColl = runJPQLQueryWithSingleResult(jpql, Collateral.class, new Object[] {activeCollId});
		doCollateralTermination(activeColl, executionContext);
	}

	/**
	 * Calculate whether collateral should be terminated (either arrange grace period or terminate the collateral once the grace period is exceeded)
	 * 
	 * @param activeColl
	 * @param executionContext
	 * @throws Exception
	 */
	public void doCollateralTermination (Collateral activeColl, MethodExecutionContext executionContext) throws Exception {
		// The context is placed in the thread local before any flags or saves, as in the loan
		// task.
		MethodExecutionContextTreadLocal.set(executionContext);

		// Nothing happens until every loan linked to the collateral is terminated. A collateral
		// without linked loans also passes this check, because the count is then zero.
		if (areAllConnectedLoansTerminated(activeColl.getId())) {

			// flags are added only while the termination notification has not been sent yet
			if (!Boolean.TRUE.equals(activeColl.getNotificationoOfTerminationSent())) {
				// The release workflow flag is added only in end-of-day mode, not offline, and
				// only when the collateral manager allows the workflow to start.
				if (collateralManager.canStartReleaseOfCollateralWorkflow(activeColl) && executionContext != null
						&& executionContext instanceof CSMethodExecutionContext 
						&& ((CSMethodExecutionContext)executionContext).isEodMode()
						&& !((CSMethodExecutionContext)executionContext).isOfflineMode()) {
					addProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", activeColl);
				}

				// Marks the collateral as terminated because of loan termination and saves it,
				// before the grace-period logic below runs.
				addProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", activeColl);
				activeColl.setCollateralTerminationMethod(true);
		         
				save(activeColl, executionContext);
			}

			// collateral termination due to loan termination; check other terminations in collateral...
			if (activeColl.getValidToForOtherFutureRec() == null
			        || (activeColl.getValidToForOtherFutureRec() != null && activeColl.getValidToForOtherFutureRec()
			                .compareTo(getSystemDate()) <= 0)) {

				// Collaterals without a grace period date get a new one. Once the date is exceeded, a later run
				// of the batch continues in the branch with the specified gracePeriodDate
				Date gracePeriodDate = activeColl.getGracePeriodDate();
				// First qualifying run: the grace period date is computed and saved, and nothing
				// is terminated. A later run with the date on or before the system date terminates
				// the collateral. A date still in the future does nothing. For example, a date of
				// 1 June causes termination on runs from 1 June onwards.
				if (gracePeriodDate == null) {
					calculateNewGracePeriod(activeColl, executionContext);
				} else if (gracePeriodDate.compareTo(getSystemDate()) <= 0) {

					// non-corporate main products clear the external workflow flag, others set it to false
					BasicLoan mainProduct = NotificationRules.getMainProduct(activeColl);
					// A missing main product falls into the else branch, so the flag becomes
					// FALSE.
					if (mainProduct != null && !"CORPORATE".equals(mainProduct.getMainDebtor().getPartner().getClientCategory())) {
						activeColl.setStartExternalWorkflow(null);
					} else {
						activeColl.setStartExternalWorkflow(Boolean.FALSE);
					}
					// reset flag
					activeColl.setReleaseOfCollateralByUser(null);

			      // Only bills of exchange get the termination document flag.
			      if (isTerminationDocumentNeeded(activeColl)) {
	                addProcessingFlag("GENERATE_TERMINATION_DOCUMENT_FOR_LOAN_TERMINATION", activeColl);
			      }

					save(activeColl, executionContext);

					// terminate collateral immediately
					doTerminateCollateralImmediately(activeColl, true, executionContext);
				}
			}
		}
	}

	/**
	 * Sets the grace period date to the system date plus a number of days read from system
	 * properties. The segment is chosen from the loans terminated last, and the property name
	 * depends on whether any linked debtor has merge history. The NTF3042 flag is then added or
	 * the DONE flag removed, and the collateral is saved.
	 */
	private void calculateNewGracePeriod (Collateral activeColl, MethodExecutionContext executionContext) {
		List<String> cluidList = new ArrayList<>(); // partner CLUID list for mergedPartners search 
		List<BasicLoan> lastTerminatedLoans = new ArrayList<>();
		// Every linked loan's main debtor contributes its CLUID to the merge lookup, whether or
		// not that loan is terminated. Loans without a termination date are not considered for the
		// segment.
		for (LoanCollateralLink link :  activeColl.getLoanCollateralLinks()) {
			cluidList.add(link.getLoan().getMainDebtor().getPartner().getCluid());
			if (link.getLoan().getTerminationDate() == null) {
				continue;
			}
			// Keeps only the loans with the latest termination day. For example, loans terminated
			// on 1 March, 5 March and 5 March leave the two 5 March loans. A later day clears the
			// list, and an earlier day is ignored.
			if (lastTerminatedLoans.isEmpty()) {
				lastTerminatedLoans.add(link.getLoan());
			} else if (DateUtils.isSameDay(lastTerminatedLoans.get(0).getTerminationDate(), link.getLoan().getTerminationDate())) {
				lastTerminatedLoans.add(link.getLoan());
			} else if (lastTerminatedLoans.get(0).getTerminationDate().before(link.getLoan().getTerminationDate())) {
				lastTerminatedLoans.clear();
				lastTerminatedLoans.add(link.getLoan());
			}
		}
		// Precedence is CORPORATE over MSE over RETAIL. For example, last-day loans with debtors
		// in categories MSE and RETAIL give MSE, and any CORPORATE debtor gives CORPORATE at once.
		String segment = "RETAIL";
		for (BasicLoan loan : lastTerminatedLoans) {
			if ("CORPORATE".equals(loan.getMainDebtor().getPartner().getClientCategory())) {
				segment = "CORPORATE";
				break;
			} else if ("MSE".equals(loan.getMainDebtor().getPartner().getClientCategory())) {
				segment = "MSE";
			}
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(getSystemDate());
		Integer daysToAdd = null;
		// The property name is the prefix plus the segment, for example CollGeneralGracePeriodMSE,
		// or CollGracePeriodForMergedPartnerCORPORATE when a merge record exists.
		if (existsMergeHitory(cluidList)) {
			daysToAdd = 
					systemPropertyManager.getPropertyValueAsInteger("cscollateral", "gracePeriod", "CollGracePeriodForMergedPartner" + segment);
		} else {
			daysToAdd = 
					systemPropertyManager.getPropertyValueAsInteger("cscollateral", "gracePeriod", "CollGeneralGracePeriod" + segment);
		}
		// The days are added to the system date. For example, a system date of 10 January and 30
		// days gives 9 February.
		cal.add(Calendar.DATE, daysToAdd);   
		Date newGracePeriodDate = cal.getTime();
		activeColl.setGracePeriodDate(newGracePeriodDate);
		logger.debug("Grace period (" + newGracePeriodDate +  ") was set for Collateral: " + activeColl.getId());
		
		// NTF3042 is added only when the release workflow cannot start. DONE is removed each time,
		// so a new grace period can lead to notification 3042 being sent again.
		if (!collateralManager.canStartReleaseOfCollateralWorkflow(activeColl)) {
			addProcessingFlag(PROCESSING_FLAGS_NTF3042, activeColl);
		}
		removeProcessingFlag(PROCESSING_FLAGS_NTF3042DONE, activeColl);
		save(activeColl, executionContext);
		logger.debug("Added 3042 processing flag for Collateral: " + activeColl.getId() + ", current flags: " + activeColl.getProcessingFlags());
	}

	/**
	 * Terminates a collateral at once, whatever its grace period. It reloads the collateral, sets
	 * the terminated state, flags and validTo, and saves it. Then it runs the transition's post
	 * functions, optionally sends notification 3038, saves again, terminates the other agreements
	 * and activates all related models. The caller must use the returned instance, not the one
	 * passed in.
	 */
	@Override
   public Collateral doTerminateCollateralImmediately(Collateral collateral, boolean isNotificationNeeded, MethodExecutionContext executionContext) {
		logger.debug("Collateral:" + collateral.getId() + " should be terminated. Triggering collateral termination transition.");

		// Reloads by id, so any unsaved changes on the passed instance are not carried over.
		collateral = find(Collateral.class,collateral.getId());

		collateral.setState(Collateral.States.TERMINATED.getText());
		collateral.setLastTransition(COLLATERAL_TERMINATE_TRANSITION);
		collateral.setMainElgbEnforceabilityFlag(Boolean.FALSE);
		collateral.setCollateralEligibility(Boolean.FALSE);

		collateral.setActualResult(null);		
		// validTo becomes the current system date, ending the collateral's validity on the
		// termination day.
		collateral.setValidTo(SysDateUtil.getSysDate());
		collateral.setApprovalState(LEGAL_TERMINATED);
		addProcessingFlag("TERMINATE_COLLATERAL", collateral);

		// Collateral synchronization is switched off before the first save.
		collateralManager.setSynchronizationCollateralToFalse(collateral, executionContext);
		// The saved instance replaces the local variable and is the one passed to the post
		// functions.
		collateral = save(collateral, executionContext);

		// the notification post function is skipped when the notification is not needed
		callTransitionPostFunctions(executionContext, collateral, COLLATERAL_TERMINATE_TRANSITION,
		        isNotificationNeeded ? null : new HashSet<>(Arrays.asList("cscollateral/Collateral/sendNotifOnCollTerminationPostFunction")));
		// When notifications are not needed, the configured termination notification post function
		// is excluded above and the notification 3038 check here is skipped as well.
		if (isNotificationNeeded) {
			sendNotificationsOnCollateralTerminationDueToLoanTermination(collateral);
		}

		// Saved again because the post functions may have changed the collateral after the first
		// save.
		save(collateral, executionContext);
		collateralManager.terminateOtherAgreements(collateral, executionContext);

		logger.debug("Collateral:" + collateral.getId() + " terminated.");
		
		// Every model of the collateral is activated after termination.
		List<ModelingEntity> models = collateralManager.getAllModels(collateral);
		modelingManager.activateModels(models, executionContext);
		
		return collateral;
   }

	/**
	 * Fires notification 3038 when at least one security item of the collateral's asset is
	 * materialized (value "MAT"). The notification text lists every security item grouped by
	 * emitter partner.
	 */
	private void sendNotificationsOnCollateralTerminationDueToLoanTermination(Collateral collateral) {
		// A collateral with an id is reloaded. One without an id is used as passed.
		if (collateral.getId() != null) {
			collateral = find(Collateral.class,collateral.getId());
		}
		// nothing is sent when the collateral has actual primary documents and activation document settings
		if (!CollectionUtils.isEmpty(collateral.getActualPrimaryDocuments())
				&& !CollectionUtils.isEmpty(collateral.getCollateralActivationDocumentSettings())) {
			return;
		}

		// The system date is rendered as yyyy/MM/dd, for example 2023/04/07.
		String formattedSysdate = dateFormatYyyyMMdd.format(SysDateUtil.getSysDate());
		Map<String, Object> customAttrs = new HashMap<>();
		customAttrs.put("sysdate", formattedSysdate);
		CollateralAsset collateralAsset = collateral.getCollateralAsset();
		// An asset without type settings gets an empty collateral code instead of no attribute.
		if (collateralAsset.getCollateralTypeSettings() != null) {
			customAttrs.put("collateralCode", collateralAsset.getCollateralTypeSettings().getCollateralCode());
		} else {
			customAttrs.put("collateralCode", "");
		}
		boolean send3038 = false;//is there any materialized security item
		// security item details grouped by emitter partner id
		Map<Long, StringBuilder> securityAssetItemMap = new HashMap<>();

		// The asset is refetched with its asset items loaded, and that instance is the one
		// iterated below.
		collateralAsset = EJBHelper.getInstance().getEjb(SuperManager.class).superFetch(collateralAsset.getId(),
				CollateralAsset.class, new String[] {"assetItems"});
		for (CollateralAssetItem actualAssetItem : collateralAsset.getAssetItems()) {
			if(actualAssetItem instanceof SecurityAssetItem){
				SecurityAssetItem actualSecurityAssetItem = (SecurityAssetItem) actualAssetItem;
				// Security items without an emitter or an emitter partner are logged and left out
				// of both the list and the 3038 decision.
				if (actualSecurityAssetItem.getItemEmitter() == null || actualSecurityAssetItem.getItemEmitter().getPartner() == null) {
					logger.warn("SecurityAssetItem " + actualSecurityAssetItem.getId() + " has no ItemEmitter, or ItemEmitter has no Partner!");
					continue;
				}
				// Lines are accumulated per emitter partner id, so the items of one emitter end up
				// together in the text.
				StringBuilder sb = securityAssetItemMap.get(actualSecurityAssetItem.getItemEmitter().getPartner().getId());
				if (sb == null) {
					sb = new StringBuilder();
					securityAssetItemMap.put(actualSecurityAssetItem.getItemEmitter().getPartner().getId(), sb);
				}
				sb.append("Emitent: ").append(actualSecurityAssetItem.getItemEmitter().getPartner().getDescription());
				sb.append(" Nominální hodnota: ").append(actualSecurityAssetItem.getNominalValue() != null?actualSecurityAssetItem.getNominalValue().toString():"").append(" ").append(collateralAsset.getCurrency());
				sb.append(" Počet kusů: ").append(actualSecurityAssetItem.getItemNumber().toString());
				sb.append("\n");
				
				// When several items are materialized, the emitter and value attributes come from
				// the last one iterated.
				if("MAT".equals(actualSecurityAssetItem.getSecurityMaterialization())){
					send3038 = true;
					customAttrs.put("emitterName", actualSecurityAssetItem.getItemEmitter().getPartner().getUnifiedName());
					customAttrs.put("emitterIco", actualSecurityAssetItem.getItemEmitter().getPartner().getIdentifier());
					customAttrs.put("nominalValueOfSecurity", actualSecurityAssetItem.getNominalValue());
					customAttrs.put("numberOfPieces", actualSecurityAssetItem.getItemNumber());
				}
			}
		}
		if(send3038){
			logger.info("Sending notification 3038 for collateral: " + collateral.getCollateralID());
			// Emitter ids are sorted, so the text order is stable. For example, emitters 7 and 3
			// give the lines of emitter 3 first, then those of emitter 7.
			List<Long> list = new ArrayList<>(securityAssetItemMap.keySet());
			Collections.sort(list);
			StringBuilder sb = new StringBuilder();
			for (Long id : list) {
				sb.append(securityAssetItemMap.get(id));
			}
			customAttrs.put("securityAssetItemList", sb.toString());
			notificationManager.fireNotification("3038", collateral, customAttrs, getMethodExecutionContext());
		}
	}

	/**
	 * Terminates a collateral whose own validity has expired, independent of its loans. It sets
	 * the state and lastTransition, adds the document flag for bills of exchange, saves, and runs
	 * every post function of the transition. In offline mode it drops the release workflow flag,
	 * then adds COLL_TERMINATED and saves again.
	 */
	public Collateral terminateCollDueToCollExpiry (Long collateralId, boolean offlineMode) {
		Collateral collateral = getCrudManager().find(Collateral.class, collateralId);
		MethodExecutionContext executionContext = getMethodExecutionContext();
		
		collateral.setState(Collateral.States.TERMINATED.getText());
		collateral.setLastTransition(COLLATERAL_TERMINATE_TRANSITION);
		
      // isTerminationDocumentNeeded is true only for CollateralBillOfExchange instances.
      if (isTerminationDocumentNeeded(collateral)) {
         addProcessingFlag("GENERATE_TERMINATION_DOCUMENT_FOR_COLL_EXPIRY", collateral);
      }
		
		collateral.setCollateralTerminationMethod(true);
		
		collateral = save(collateral, executionContext);
		
		callTransitionPostFunctions(executionContext, collateral, COLLATERAL_TERMINATE_TRANSITION, null);
		
		// in offline mode the collateral is not kept marked for release
		if (offlineMode) {
			removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
		}

		// COLL_TERMINATED is added after the post functions have run, followed by a second save.
		addProcessingFlag("COLL_TERMINATED", collateral);
		save(collateral, getMethodExecutionContext());
		
		return collateral;
	}
	
	/**
	 * Fires an expiry notification for the collateral, passing the days left until validTo. A
	 * processing flag records which 30, 60 or 90 day bucket was notified. More than 90 remaining
	 * days is rejected with an IllegalArgumentException before anything is sent.
	 */
	public Collateral notifyBeforeInsuranceExpire (Collateral collateral, String notificationNo, Map<String, Object> customAttrs) {
		 Integer remainingDays = getDaysBetween(getSystemDate(), collateral.getValidTo());
		 // For example, 91 days left throws, and 90 days is allowed.
		 if (remainingDays > 90) {
			 throw new IllegalArgumentException("Notification can be sent only if remaining days less than 90!");
		 }
		customAttrs.put(REMAINING_DAYS, remainingDays);
		List<TaskNotification> notifications = notificationManager.fireNotification(notificationNo, collateral, customAttrs,
				getMethodExecutionContext());
		
		// add processing flag with corresponding value
		if (notifications != null && !notifications.isEmpty() ) {
			// The flag is the smallest bucket that holds the remaining days. For example, 45 gives
			// COLL_EXPIRY_NOTIF_SENT_60 and 10 gives COLL_EXPIRY_NOTIF_SENT_30. No flag is added
			// when the notification manager returns no notifications.
			if (remainingDays <= 30) {
				addProcessingFlag("COLL_EXPIRY_NOTIF_SENT_30", collateral);
			} else if (remainingDays <= 60) {
				addProcessingFlag("COLL_EXPIRY_NOTIF_SENT_60", collateral);
			} else if (remainingDays <= 90) {
				addProcessingFlag("COLL_EXPIRY_NOTIF_SENT_90", collateral);
			}
		}
		
		// The collateral is saved whether or not a flag was added.
		save(collateral, getMethodExecutionContext());
		
		return collateral;
	}
	
	/**
	 * Fires notification 3034 with the days left until validToForFutureReceivables. Unlike the
	 * insurance expiry notification, there is no day limit, and the flag is always added and
	 * saved.
	 */
	public Collateral notifyBeforeCollateralExpiryForFutureDebtsExpires (Collateral collateral) {
		Integer remainingDays = getDaysBetween(getSystemDate(), collateral.getValidToForFutureReceivables());
		Map<String, Object> customAttrs = new HashMap<>();
		customAttrs.put(REMAINING_DAYS, remainingDays);
		notificationManager.fireNotification("3034", collateral, customAttrs, getMethodExecutionContext());
		addProcessingFlag("COLL_FUTURE_DEPTS_EXPIRY_NOTIF_SENT", collateral);
		save(collateral, getMethodExecutionContext());
		return collateral;
	}

	/**
	 * Builds the transition context passed to post functions. It holds the entity id as text, the
	 * descriptor id, the transition id, and global parameters with a new empty ColmanUser and the
	 * default language from application properties.
	 */
	private TransitionExecutionContext createTransitionExecutionContext (BusinessEntityHolder<?> entityHolder,
			String transitionId, Long userId) {
		TransitionExecutionContext context = new CSTransitionExecutionContextImpl(userId, true);
		// An entity without an id gets a null entity id instead of the text "null".
		context.setEntityId(entityHolder.getId() == null ? null : entityHolder.getId().toString());
		context.setBusinessEntityDescriptorId(entityHolder.getBusinessEntityDescriptorId());
		context.setTransitionId(transitionId);

		// These global parameters are the only ones post functions receive in this context.
		Map<String, Object> globalParameters = new HashMap<>(1);
		globalParameters.put("colmanUser", new ColmanUser());
		globalParameters.put("languageCode", ApplicationProperties.getProperty("default_language"));
		context.setGlobalParameters(globalParameters);
		return context;
	}

	private <T extends AuditedEntity<?>> T triggerTransition (T entity, String transitionRef,
			MethodExecutionContext executionContext) {
		StateMachineTransition stateMachineTransition = stateMachineManager.getStateMachine(entity, null).getTransition(
				transitionRef);

		executionContext.setTransitionExecutionContext(createTransitionExecutionContext(entity, transitionRef,
				executionContext.getUserId()));

		StateMachineTransitionInstance stateMachineTransIns = stateMachineManager.startTransition(entity,
				stateMachineTransition.getStateMachineEntityId(), stateMachineTransition.getId(),
				executionContext.getTransitionExecutionContext(), false);
		stateMachineTransIns.setEntityInfo(new EntityInfo());

		stateMachineManager.finishTransition(stateMachineTransIns, executionContext.getTransitionExecutionContext());
		return (T) stateMachineTransIns.getEntity();
	}

	/**
	 * Counts the collateral's linked loans whose state is not like "Terminated". Zero means every
	 * linked loan is terminated, and it is also zero when the collateral has no linked loans.
	 */
	private boolean areAllConnectedLoansTerminated (Long collateralId) {
		String jpql = "select count(loan) from Collateral collateral inner join collateral.loanCollateralLinks loanCollateralLink inner join loanCollateralLink.loan loan where collateral.id = ? and loan.state not like ? ";
		List<?> result = runJPQLQuery(jpql, new Object[] {collateralId, "Terminated"});

		// The count comes back as the first row and is compared after conversion through its
		// string form.
		return new Integer(result.get(0).toString()) == 0;
	}
	
	/**
	 * True when any MergedPartner record has one of the given CLUIDs as its master or slave.
	 * calculateNewGracePeriod uses this to pick the merged-partner grace period property.
	 */
	public Boolean existsMergeHitory(List<String> cluidList) {
		String jpql = " select count(mergedPartner.id) from MergedPartner mergedPartner " +
		" where mergedPartner.masterCluid in :cluids or mergedPartner.slaveCluid in :cluids";
		TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
		query.setParameter("cluids", cluidList);
		Long count = query.getSingleResult();
		return count > 0;
	}
	
	/**
	 * from manager CollateralTerminationBatchManager
	 * @see cz.talberia.colmanapi.batch.CollateralTerminationBatchManager#updateCallUpDate(cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset, java.util.Date)
	 */
	public FinancialGuaranteeAsset updateCallUpDate(FinancialGuaranteeAsset financialGuaranteeAsset, Date newCallUpDate) {
		// Only the call-up date is changed before the asset is saved.
		financialGuaranteeAsset.setCallUpDate(newCallUpDate);
		save(financialGuaranteeAsset, getMethodExecutionContext());

		return financialGuaranteeAsset;
	}
	
	/**
	 * from manager CollateralTerminationBatchManager
	 * @see cz.talberia.colmanapi.batch.CollateralTerminationBatchManager#notifyCallUpDateExpiration(cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset, java.lang.String)
	 */
	public void notifyCallUpDateExpiration(FinancialGuaranteeAsset financialGuaranteeAsset, String notificationNo) {
		// Fires the given notification for a financial guarantee, with the issuer description and
		// the days left until its call-up date as attributes.
		Map<String, Object> customAttrs = new HashMap<>();
		customAttrs.put("issuerDescription",financialGuaranteeAsset.getIssuers().getPartnerDescription());
		Integer remainingDays = getDaysBetween(getSystemDate(), financialGuaranteeAsset.getCallUpDate());
		customAttrs.put(REMAINING_DAYS, remainingDays);
		notificationManager.fireNotification(notificationNo, financialGuaranteeAsset, customAttrs,
				getMethodExecutionContext());
	}

	/**
	 * Collects activated collaterals of corporate debtors that carry NTF3042 but not NTF3042DONE.
	 * Each is assigned to the main debtor partner of its most recently terminated loan. One
	 * notification 3042 is fired per partner, listing all of that partner's collaterals, and each
	 * listed collateral is then flagged NTF3042DONE and saved.
	 */
	@Override
	public CSBatchExecutionLogManager.BatchJobExitCode sendConfirmCollateralTerminationNotification (int abortAfterFailureCount) {
		String taskName = "sendConfirmCollateralTerminationNotification";
		logger.info(taskName + " started");
    	String jpql = "SELECT collateral FROM Collateral collateral JOIN FETCH collateral.loanCollateralLinks loanCollateralLinks JOIN FETCH loanCollateralLinks.loan loan " +
			"JOIN FETCH loan.mainDebtor mainDebtor JOIN FETCH mainDebtor.partner partner " +
			"WHERE collateral.state = 'activated' " +
			"AND partner.clientCategory = 'CORPORATE'" +
			"AND collateral.processingFlags LIKE :processingFlag " +
			"AND collateral.processingFlags NOT LIKE :processingDoneFlag ";
		Map<String, Object> params = new HashMap<>();
		// Both patterns match a flag preceded by a comma. The first would also match NTF3042DONE,
		// so the NOT LIKE clause is what excludes collaterals already notified.
		params.put("processingFlag", "%,NTF3042%");
		params.put("processingDoneFlag", "%,NTF3042DONE%");
		List<Collateral> collaterals = runJPQLQuery(jpql, Collateral.class, params);
		Map<Partner, List<Collateral>> collateralsByPartnerMap = new HashMap<>();
		// A collateral is kept only if its latest-terminated loan has a CORPORATE main debtor and
		// NotificationRules allows a termination document for it.
		for (Collateral collateral : collaterals) {
			// check all loans which secure given collateral
			BasicLoan maxLoan = null;
			for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
				BasicLoan loan = link.getLoan();
				// if loan was terminated
				if (loan.getTerminationDate() != null) {
					// The comparison is strict, so when two loans share the latest termination
					// date the first one iterated is kept. For example, loans terminated on 5
					// January and 2 February give the 2 February loan.
					if (maxLoan == null || maxLoan.getTerminationDate().before(loan.getTerminationDate())) {
						// this loan has termination date greater than previous found
						maxLoan = loan;
					}
				}
			}
			if (maxLoan == null || !maxLoan.getMainDebtor().getPartner().getClientCategory().equals("CORPORATE") || !NotificationRules.isGenerateTerminationDocument(collateral, maxLoan)) {
				continue;
			}

			Partner partner = maxLoan.getMainDebtor().getPartner();
			List<Collateral> collateralsOfPartner = collateralsByPartnerMap.get(partner);
			if (collateralsOfPartner == null) {
				collateralsOfPartner = new ArrayList<>();
				collateralsByPartnerMap.put(partner, collateralsOfPartner);
			}
			collateralsOfPartner.add(collateral);
		}
		// The collaterals list and the application URL are passed to the notification template.
		for (Partner partner : collateralsByPartnerMap.keySet()) {
			List<Collateral> collateralsOfPartner = collateralsByPartnerMap.get(partner);
			Map<String, Object> customAttrs = new HashMap<>();
			customAttrs.put("collaterals", collateralsOfPartner);
			customAttrs.put("applicationURL", ApplicationProperties.getProperty("applicationURL"));
			notificationManager.fireNotification("3042", partner, customAttrs, getMethodExecutionContext());
			for (Collateral collateral : collateralsOfPartner) {
				// Each notified collateral gets NTF3042DONE, so the next run's query no longer
				// selects it.
				addProcessingFlag(PROCESSING_FLAGS_NTF3042DONE, collateral);
				save(collateral, getMethodExecutionContext());
			}
		}
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

   /**
    * Bills of exchange are the only collaterals for which a termination document is flagged; a
    * null collateral yields false.
    */
   private boolean isTerminationDocumentNeeded(Collateral collateral) {
      if (collateral != null && collateral instanceof CollateralBillOfExchange) {
         return true;
      }
      return false;
   }

 }
