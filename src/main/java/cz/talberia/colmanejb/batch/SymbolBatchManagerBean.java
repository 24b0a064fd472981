/*
 * Runs symbol-related batch steps for loans, partners and collaterals. Six task methods each call
 * one stored procedure in a fixed database package, log a start and an end line, and return
 * SUCCESS once the call returns. Other methods recompute descriptions on partners and partner
 * roles, and fire loan notifications that flag the loan when any notification results.
 * propagateCollectionBankAccounts builds a stage cache keyed by stage id and passes it through the
 * loan lookup, the collateral grouping and the comparator, which picks each collateral's
 * collection bank account.
 */
package cz.talberia.colmanejb.batch;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.LoansAndGuaranteesStage;
import cz.talberia.colman.model.loan.MPLStage;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.SymbolBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SymbolBatchManagerBean extends CSBatchManagerBean implements SymbolBatchManager{

	private static final Logger logger = LoggerFactory.getLogger(SymbolBatchManagerBean.class);
	/**
	 * Package prefix for every procedure called through callStoredProcedure, so the procedure-name
	 * constants below hold only the bare names.
	 */
	private static final String SYMBOLS_PACKAGE_NAME = "cms_symbols";
	private static final String PRE_PROCESS_SP_NAME = "preselect_terminated_loans_symbols_before_merge";
	private static final String POST_PROCESS_SP_NAME = "preselect_terminated_loans_symbols_after_merge";

	private static final String LOAN_AND_GUARANTEE_MERGE_SP_NAME = "merge_loans_and_guarantees";
	private static final String OVERDRAFT_MERGE_SP_NAME = "merge_accounts_and_overdrafts";
	private static final String LETTER_OF_CREDIT_MERGE_SP_NAME = "merge_letter_of_credit";
	private static final String MPL_MERGE_SP_NAME = "merge_multi_purpose_line";

	@EJB private BasicLoanManager basicLoanManager;
	@EJB private PartnerManager partnerManager;
	@EJB DescriptionManager descriptionManager;
	@EJB private CSNotificationManager notificationManager;

	/**
	 * Delegates to the inherited package call and passes abortAfterFailureCount through unchanged.
	 */
	private void callStoredProcedure(String procedureName, int abortAfterFailureCount){
		callStoredProcedureInPackage(SYMBOLS_PACKAGE_NAME, procedureName, abortAfterFailureCount);
	}

	/**
	 * executionContext is not used. SUCCESS is returned whenever the procedure call returns, so
	 * any failure outcome must come from the inherited call itself. The other merge tasks below
	 * follow the same shape.
	 */
	public CSBatchExecutionLogManager.BatchJobExitCode doLoansAndGuaranteesProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount){
		String taskName = "doLoansAndGuaranteesProcessTask";
		logger.info(taskName + " started");
		callStoredProcedure(LOAN_AND_GUARANTEE_MERGE_SP_NAME, abortAfterFailureCount);
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

	public CSBatchExecutionLogManager.BatchJobExitCode doAccountsAndOverdraftsProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount){
		String taskName = "doAccountsAndOverdraftsProcessTask";
		logger.info(taskName + " started");
		callStoredProcedure(OVERDRAFT_MERGE_SP_NAME, abortAfterFailureCount);
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

	public CSBatchExecutionLogManager.BatchJobExitCode doLettersOfCreditProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount){
		String taskName = "doLettersOfCreditProcessTask";
		logger.info(taskName + " started");
		callStoredProcedure(LETTER_OF_CREDIT_MERGE_SP_NAME, abortAfterFailureCount);
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

	public CSBatchExecutionLogManager.BatchJobExitCode doMultiPurposeLineProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount){
		String taskName = "doMultiPurposeLineProcessTask";
		logger.info(taskName + " started");
		callStoredProcedure(MPL_MERGE_SP_NAME, abortAfterFailureCount);
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

	/**
	 * Loads the partner by id, recalculates its description and adds the POST_PROCESSED flag
	 * before saving, so the new description and the flag are written in one save.
	 */
	public void calculatePartnerDescription(MethodExecutionContext executionContext, final Long partnerId){
		Partner partner = find(Partner.class, partnerId);
		partnerManager.calculatePartnerDescription(partner);
		addProcessingFlag("POST_PROCESSED", partner);
		save((AuditedEntity) partner, executionContext);
	}

	public void calculatePartnerRoleDescription(MethodExecutionContext executionContext, final Long id)
	{
		// Same steps as for partners, but the description is computed through the generic
		// description manager.
		PartnerRole partnerRole = find(PartnerRole.class, id);
		descriptionManager.calculateDescription(partnerRole);
		addProcessingFlag("POST_PROCESSED", partnerRole);
		save((AuditedEntity) partnerRole, executionContext);
	}

	private void sendNotification(String notificationId, BasicLoan loan, String processingFlag){
		// Uses an empty parameter map and the bean's own execution context, not one supplied by
		// the caller. The loan is flagged and saved only when at least one TaskNotification comes
		// back; with an empty result nothing is marked or saved here.
		List<TaskNotification> notifResult = notificationManager.fireNotification(notificationId, (BusinessEntityHolder) loan, new HashMap<String, Object>(), getMethodExecutionContext());

		if(!notifResult.isEmpty()){
			addProcessingFlag(processingFlag, loan);
			save((AuditedEntity) loan, getMethodExecutionContext());
			logger.debug("Notification " + notificationId + " for loan with id " + loan.getId() + " sent.");
		}
	}

	public void sendLoanNotificationTask(Loan loan){
		// Each of these wrappers pairs one notification id with the processing flag for its loan
		// type.
		sendNotification("3029", loan, "LOAN_NOTIF_SENT");
	}

	public void sendOverdarftNotificationTask(Overdraft overdraft){
		sendNotification("3030", overdraft, "OVERDRAFT_NOTIF_SENT");
	}

	public void sendMultiPurposeLineNotificationTask(MultiPurposeLine multiPuposeLine){
		sendNotification("3031", multiPuposeLine, "MPL_NOTIF_SENT");
	}

	public void sendBankGuaranteeLoanNotificationTask(BankGuaranteeLoan bankGuaranteeLoan){
		sendNotification("3032", bankGuaranteeLoan, "GUARANTEE_NOTIF_SENT");
	}

	public CSBatchExecutionLogManager.BatchJobExitCode propagateCollectionBankAccounts(){
		// The same cache is used for finding loans, for ranking them and for reading the chosen
		// account, so every lookup resolves stages from one load.
		Map<Long, CSDynamicBaseEntity> stageCache = initStageCache();
		List<BasicLoan> loans = findRelevantLoans(stageCache);

		// prozkoumej elektronicke zastavni vlasti pro loany a az potom nastav ucet
		Map<Collateral, Set<BasicLoan>> collateralsWithLoans = new HashMap<>();
		for(BasicLoan loan : loans){
			for(Collateral collateral : findActiveCollateralsWithElectronicPledgeErasure(loan)){
				Set<BasicLoan> loansOfCollateral = collateralsWithLoans.get(collateral);
				if(loansOfCollateral == null){
					loansOfCollateral = new HashSet<>();
					collateralsWithLoans.put(collateral, loansOfCollateral);
				}
				loansOfCollateral.add(loan);
			}
		}

		// nastav ucet pro kazdy collateral
		for(Collateral collateral : collateralsWithLoans.keySet()){
			// Sets the account on the collateral object in memory. The value is null when none of
			// its loans passes the filter in determineCollectionBankAccount.
			collateral.setCollectionBankAccount(determineCollectionBankAccount(collateralsWithLoans.get(collateral), stageCache));
		}

		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

	private List<BasicLoan> findRelevantLoans(Map<Long, CSDynamicBaseEntity> stageCache){
		// Stage ids are converted from Long to BigDecimal because the loan lookup takes a
		// BigDecimal list. Ids from both stage types go into one query.
		List<BigDecimal> ids = FluentIterable.from(stageCache.keySet()).transform(new Function<Long, BigDecimal>() {
			@Override
			public BigDecimal apply(Long value) { return BigDecimal.valueOf(value);}
		}).toList();
		return basicLoanManager.findLoansByStageIds(ids);
	}

	private Map<Long, CSDynamicBaseEntity> initStageCache() {
		List<CSDynamicBaseEntity> stageList = new LinkedList<>();
		// Both stage types go into one map keyed by id. If a LoansAndGuaranteesStage and an
		// MPLStage share an id, the MPLStage is added later and replaces the other.
		stageList.addAll(basicLoanManager.fetchAllEntities(LoansAndGuaranteesStage.class));
		stageList.addAll(basicLoanManager.fetchAllEntities(MPLStage.class));

		Map<Long, CSDynamicBaseEntity> stageCache = new HashMap<>();
		for(CSDynamicBaseEntity entity : stageList){
			stageCache.put(entity.getId(), entity);
		}
		return stageCache;
	}

	private Collection<Collateral> findActiveCollateralsWithElectronicPledgeErasure(BasicLoan loan){
		// Maps each link to its collateral and drops null collaterals. It keeps only collaterals
		// in state activated or preactivated whose pledge-erasure flag is TRUE; a null flag is
		// rejected before it is unboxed.
		return FluentIterable.from(loan.getLoanCollateralLinks())
				.transform(new Function<LoanCollateralLink, Collateral>() {
					@Override
					public Collateral apply(LoanCollateralLink link) {
						return link.getCollateral();
					}
				})
				.filter(Predicates.<Collateral>notNull())
				.filter(new Predicate<Collateral>() {
					@Override
					public boolean apply(Collateral collateral) {
						boolean isActive = "activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState());
						return  isActive && collateral.getElectronicPledgeErasure() != null  && collateral.getElectronicPledgeErasure();
					}
				}).toList();
	}

	private CSDynamicBaseEntity getStageForLoan(BasicLoan loan, Map<Long, CSDynamicBaseEntity> stageCache){
		// A null loan, or a loan without a merge id, has no stage. The merge id is turned into a
		// long to match the cache's Long keys.
		if(loan != null && loan.getStageMergeId() != null){
			return stageCache.get(loan.getStageMergeId().longValue());
		}
		return null;
	}

	/* Comparator implementation */
	private class CollectionBankAccountComparator implements Comparator<BasicLoan> {
		final Map<Long, CSDynamicBaseEntity> stageCache;

		CollectionBankAccountComparator(Map<Long, CSDynamicBaseEntity> stageCache) {
			this.stageCache = stageCache;
		}

		private int rankCurrency(String curr) {
			// Lower rank wins: CZK 0, EUR 1, USD 2, any other code 3, missing currency 4.
			if(curr == null){
				return 4;
			}
			switch(curr) {
			case "CZK":
				return 0;
			case "EUR":
				return 1;
			case "USD":
				return 2;
			default:
				return 3;

			}
		}

		private int compareCurrency(BasicLoan loan1, BasicLoan loan2){
			int rank1 = rankCurrency(getCollBankCurr(getStageForLoan(loan1, stageCache)));
			int rank2 = rankCurrency(getCollBankCurr(getStageForLoan(loan2, stageCache)));
			// Plain subtraction is safe here because ranks lie between 0 and 4.
			return rank1 - rank2;
		}

		/**
		 * Nulls sort last. Non-null values are compared in reverse (obj2 against obj1), so larger
		 * values come first. For example, limits 100 and 200 give 200.compareTo(100) > 0, which
		 * puts the loan with 200 ahead.
		 */
		private <T> int compareWithNullCheck(T obj1, Comparable<T> obj2){
			if(obj1 == null) {
				return obj2 == null ? 0 : 1;
			}
			else{
				return obj2 == null ? -1 : obj2.compareTo(obj1);
			}
		}

		@Override
		public int compare(BasicLoan loan1, BasicLoan loan2) {
			int result = compareCurrency(loan1, loan2);
			if (result != 0) {
				return result;
			}

			result = compareWithNullCheck(loan1.getMaturityDate(), loan2.getMaturityDate());
			if (result != 0) {
				return result;
			}

			result = compareWithNullCheck(loan1.getCurrentLimit(), loan2.getCurrentLimit());
			if (result != 0) {
				return result;
			}

			// Final tie-break is ascending stage id. The stages are non-null because
			// determineCollectionBankAccount filters out loans without a cached stage before
			// sorting.
			return getStageForLoan(loan1, stageCache).getId().compareTo(getStageForLoan(loan2, stageCache).getId());
		}
	}

	/**
	 * Package-private. Keeps only Loan or MultiPurposeLine instances that have a cached stage and
	 * sorts them with the comparator. It returns the first loan's stage account, or null when no
	 * loan remains.
	 */
	String determineCollectionBankAccount(Set<BasicLoan> loans, final Map<Long, CSDynamicBaseEntity> stageCache) {
		List<BasicLoan> sortedLoans = FluentIterable.from(loans)
				.filter(new Predicate<BasicLoan>() {
					@Override
					public boolean apply(BasicLoan loan) {
						return (loan instanceof Loan || loan instanceof MultiPurposeLine) && getStageForLoan(loan, stageCache) != null;
					}
				}).toSortedList(new CollectionBankAccountComparator(stageCache));

		return CollectionUtils.isEmpty(sortedLoans) ? null : getCollBankAcc(getStageForLoan(sortedLoans.get(0), stageCache));
	}
	/* Comparator implementation end */

	/* utility methods */
	private String getCollBankAcc(CSDynamicBaseEntity entity) {
		// Only the two stage types carry an account; null or any other entity yields null.
		if(entity instanceof LoansAndGuaranteesStage) {
			return ((LoansAndGuaranteesStage)entity).getCollBankAcc();
		}
		if(entity instanceof MPLStage) {
			return ((MPLStage)entity).getCollBankAcc();
		}
		return null;
	}

	private String getCollBankCurr(CSDynamicBaseEntity entity) {
		// Null results from here rank last in rankCurrency.
		if(entity instanceof LoansAndGuaranteesStage) {
			return ((LoansAndGuaranteesStage)entity).getCollBankCurr();
		}
		if(entity instanceof MPLStage) {
			return ((MPLStage)entity).getCollBankCurr();
		}
		return null;
	}
	/* utility methods end */

	public CSBatchExecutionLogManager.BatchJobExitCode doLoansPreProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount){
		// Same shape as the merge tasks, calling the procedure named by PRE_PROCESS_SP_NAME.
		String taskName = "doLoansPreProcessTask";
		logger.info(taskName + " started");
		callStoredProcedure(PRE_PROCESS_SP_NAME, abortAfterFailureCount);
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}


	public CSBatchExecutionLogManager.BatchJobExitCode doLoansPostProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount){
		// Same shape again, calling the procedure named by POST_PROCESS_SP_NAME.
		String taskName = "doLoansPostProcessTask";
		logger.info(taskName + " started");
		callStoredProcedure(POST_PROCESS_SP_NAME, abortAfterFailureCount);
		logger.info(taskName + " finished");
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}
}
