package cz.talberia.colmanejb;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.Fault;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.AccountBlockageBusinessMethods;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;
import cz.talberia.colmanejb.util.DepositAccountBlockageComparatorByBlockageStartDate;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.ReceivableBankAccountComparatorByBankAccount;
import cz.talberia.colmanejb.validation.ValidationExceptionNonRollbacking;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

	private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());

	@EJB
	private CollateralAssetManager collateralAssetManager;

	@EJB
	private ModelingManager modelingManager;

	/**
	 * Self-reference through the container. Calls made through it get the REQUIRES_NEW
	 * transactions declared below; calls made on this would not.
	 */
	@EJB
	private CollateralManager collateralManager;

	@EJB
	private CrudManager crudManager;

	private AccountReservationServiceWrapper accountRestraintServiceWrapper;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createAccountRestraintsFor(Iterable<Collateral> collaterals, boolean clearEndDates, MethodExecutionContext executionContext) {
		// Today at midnight in the default time zone, so before(today) compares whole days. A
		// start of yesterday 15:00 moves to today 00:00. A start of today 09:00 is not before
		// midnight and is kept.
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
		Date today = todayCal.getTime();

		for (Collateral collateral : collaterals) {
			// Reloaded by ID. The instanceof checks below apply to what getImplementation returns.
			CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(this.find(Collateral.class, collateral.getId()).getCollateralAsset());
			if (collateralAsset instanceof DepositAsset) {
				DepositAsset depositAsset = (DepositAsset) collateralAsset;
				// A single default blockage for the full base value is added only when none exist
				// and the base value is above zero.
				if (depositAsset.getAccountBlockages().size() == 0 && depositAsset.getBaseValue() != null
						&& depositAsset.getBaseValue().compareTo(BigDecimal.ZERO) > 0) {
					AccountBlockage accountBlockage = new AccountBlockage();
					EntityUtil.setBaseFields(accountBlockage);
					depositAsset.getAccountBlockages().add(accountBlockage);
					accountBlockage.setDeposit(depositAsset);
					accountBlockage.setClaimValue(depositAsset.getBaseValue());				
				}
				// Start dates in the past are moved to today. Past end dates are clamped to today,
				// and a null end date stays open.
				if (depositAsset.getWholeAccountBlockageStartDate() == null || depositAsset.getWholeAccountBlockageStartDate().before(today)) {
					depositAsset.setWholeAccountBlockageStartDate(today);
				}
				if (depositAsset.getWholeAccountBlockageEndDate() != null && depositAsset.getWholeAccountBlockageEndDate().before(today)) {
					depositAsset.setWholeAccountBlockageEndDate(today);
				}
				for (AccountBlockage accountBlockage: depositAsset.getAccountBlockages()) {
					if (accountBlockage.getBlockageStartDate() == null || accountBlockage.getBlockageStartDate().before(today)) {
						accountBlockage.setBlockageStartDate(today);;
					}
					if (accountBlockage.getBlockageEndDate() != null && accountBlockage.getBlockageEndDate().before(today)) {
						accountBlockage.setBlockageEndDate(today);
					}
				}
				// Only bank code "0800" goes to the reservation service. For any other code,
				// blockages are just marked "Active" locally.
				if (collateralAsset.getBankCode() != null && collateralAsset.getBankCode().equals("0800")) {
					if (StringUtils.isEmpty(depositAsset.getBankAccount())) {
						logger.debug("Bank account is empty, data is not eligible for account reservation.");
						// Skips the rest of this collateral, including the save. The date changes
						// above remain on the loaded entity.
						continue;
					}
					try {
						// End dates are cleared only when the whole account is blocked.
						if (clearEndDates && depositAsset.getBlockWholeAccount() != null && depositAsset.getBlockWholeAccount()) {
							depositAsset.setWholeAccountBlockageEndDate(null);
						}
						// The service is called before the saves so that whatever the wrapper sets
						// on the asset and its blockages is persisted.
						accountRestraintServiceWrapper.convertCreateAccountReservation(depositAsset);
						this.save(collateralAsset, executionContext);
						for (AccountBlockage accountBlockage : depositAsset.getAccountBlockages()) {
							this.save(accountBlockage, executionContext);
						}
						// Recomputed only after the asset and all its blockages have been saved.
						AccountBlockageBusinessMethods.calculateDepositAssetBaseValue(depositAsset, null, true, false, true, executionContext);
					} catch (Fault e) {
						logger.error("Error creating account restraint", e);
						// A RuntimeException leaving this bean rolls back the container
						// transaction.
						throw new RuntimeException("Cannot create account restraint.", e);
					}
				} else {
					logger.debug("Bank code is not eligible for account reservation.");
					for (AccountBlockage accountBlockage: ((DepositAsset) collateralAsset).getAccountBlockages()) {
						accountBlockage.setState("Active");
					}
				}
			} else if (collateralAsset instanceof ReceivableAsset) {
				// A set, so each account is reserved and saved once. It holds only "0800" accounts
				// with a bank account number.
				Set<ReceivableBankAccount> activateableBankAccounts = new HashSet<ReceivableBankAccount>();
				for (ReceivableBankAccount account : collateralAssetManager.findBankAccountsForReceivableAsset((ReceivableAsset)collateralAsset)) {
					if (account.getBlockageStartDate() == null || account.getBlockageStartDate().before(today)) {
						account.setBlockageStartDate(today);;
					}
					if (account.getBlockageEndDate() != null && account.getBlockageEndDate().before(today)) {
						account.setBlockageEndDate(today);
					}
					if (account.getBankCode() != null && account.getBankCode().equals("0800")) {
						if (StringUtils.isEmpty(account.getBankAccount())) {
							logger.debug("Bank account is empty, data is not eligible for account reservation.");
							continue;
						}
						if (account.getBlockageStartDate() != null && account.getBlockageStartDate().before(today)) {
							logger.info("Blockage start date is in the past, data is not eligible for account reservation.");
							continue;
						}
						if (clearEndDates) {
							account.setBlockageEndDate(null);
						}
						activateableBankAccounts.add(account);
					} else {
						logger.debug("Bank code is not eligible for account reservation.");
					}
				}
				try {
					// The service is called even when no account qualified, with an empty set.
					accountRestraintServiceWrapper.convertCreateAccountReservation((ReceivableAsset)collateralAsset, activateableBankAccounts);
					for (ReceivableBankAccount account : activateableBankAccounts) {
						this.save(account, executionContext);
					}
				} catch (Fault e) {
					logger.error("Error creating account restraint", e);
					throw new RuntimeException("Cannot create account restraint.", e);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateAccountRestraintsFor(CollateralAsset collateralAsset, MethodExecutionContext executionContext) {
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
		Date today = todayCal.getTime();
		// Nothing is created or deleted unless at least one collateral is "activated" or
		// "preactivated".
		boolean hasActiveCollateral = false;
		for (Collateral collateral : collateralAssetManager.findCollateralsForAsset(collateralAsset)) {
			if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
				hasActiveCollateral = true;
				break;
			}
		}
		if (hasActiveCollateral) {
			if (collateralAsset instanceof DepositAsset) {
				if (((DepositAsset)collateralAsset).getWholeAccountBlockageStartDate() == null || ((DepositAsset)collateralAsset).getWholeAccountBlockageStartDate().before(today)) {
					((DepositAsset)collateralAsset).setWholeAccountBlockageStartDate(today);
				}
				if (((DepositAsset)collateralAsset).getWholeAccountBlockageEndDate() != null && ((DepositAsset)collateralAsset).getWholeAccountBlockageEndDate().before(today)) {
					((DepositAsset)collateralAsset).setWholeAccountBlockageEndDate(today);
				}
				if (collateralAsset.getBankCode() != null && collateralAsset.getBankCode().equals("0800")) {
					if (StringUtils.isEmpty(((DepositAsset)collateralAsset).getBankAccount())) {
						logger.debug("Bank account is empty, data is not eligible for account reservation.");
					} else {
						try {
							// A null flag counts as false. The whole-account reservation is
							// created when the flag is set and no ID exists, and deleted when the
							// flag is clear and an ID exists. In every other case nothing is
							// called.
							if (((DepositAsset)collateralAsset).getBlockWholeAccount() != null && ((DepositAsset)collateralAsset).getBlockWholeAccount() == true 
									&& ((DepositAsset)collateralAsset).getWholeAccountBlockageID() == null) {

								accountRestraintServiceWrapper.convertCreateAccountReservationForWholeAccount((DepositAsset)collateralAsset);
								this.save(collateralAsset, executionContext);

							}  else if ((((DepositAsset)collateralAsset).getBlockWholeAccount() == null || ((DepositAsset)collateralAsset).getBlockWholeAccount() == false)
									&& ((DepositAsset)collateralAsset).getWholeAccountBlockageID() != null) {

								accountRestraintServiceWrapper.convertDeleteAccountReservationForWholeAccount((DepositAsset)collateralAsset);
								this.save(collateralAsset, executionContext);
							}					
						} catch (Fault e) {
							logger.error("Error creating account restraint", e);
							throw new RuntimeException("Cannot create account restraint.", e);
						}
					}
				} else {
					logger.debug("Bank code is not eligible for account reservation.");
				}
			} else if (collateralAsset instanceof ReceivableAsset) {
				if (collateralAsset.getBankCode() != null && collateralAsset.getBankCode().equals("0800")) {
					// An uninitialized lazy collection cannot hold edits. Checking it would only
					// force a load, so the removal check is skipped.
					if (Hibernate.isInitialized(((ReceivableAsset)collateralAsset).getBankAccounts())) {
						//Find out if some receivable is removed from the collection 
						List<ReceivableBankAccount> oldBankAccounts = collateralAssetManager.findBankAccountsForReceivableAssetWithNewEntityManager(collateralAsset.getId());
						for (ReceivableBankAccount oldBankAccount : oldBankAccounts) {
							// Only accounts that are no longer in the collection and still carry a
							// blockage ID get their reservation deleted. contains relies on
							// ReceivableBankAccount equality.
							if (!((ReceivableAsset)collateralAsset).getBankAccounts().contains(oldBankAccount) && oldBankAccount.getBlockageID() != null) {
								try {
									accountRestraintServiceWrapper.convertDeleteAccountReservationForReceivableBankAccount((ReceivableAsset)collateralAsset, oldBankAccount);
								} catch (ValidationException e) {
									// Detaching before rethrowing keeps the unsaved in-memory
									// edits of the asset, such as the removed account, from being
									// flushed.
									crudManager.getEntityManager().detach(collateralAsset); // remove it from the current entity manager
									throw e;
								} catch (Fault e) {
									logger.error("Error creating account restraint", e);
									throw new RuntimeException("Cannot create account restraint.", e);
								}
							} 
						}
					}
				}  else {
					logger.debug("Bank code is not eligible for account reservation.");
				}
			}
		}
	}

	/**
	 * Deposit assets end all blockage reservations and the whole-account reservation. Receivable
	 * assets end one reservation per bank account.
	 */
	public void deleteAccountRestraintsFor(Collateral collateral, MethodExecutionContext executionContext) throws Exception {
		try {
			collateral = this.find(Collateral.class, collateral.getId());
			CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());
			if (collateralAsset instanceof DepositAsset) {
				List<AccountBlockage> terminatedAccountBlockages = convertDeleteAccountReservation(((DepositAsset)collateralAsset), executionContext);		
				for (AccountBlockage terminatedAccountBlockage : terminatedAccountBlockages) {
					this.save(terminatedAccountBlockage, executionContext);
				}
				save(collateralAsset, executionContext);
				AccountBlockageBusinessMethods.calculateDepositAssetBaseValue((DepositAsset)collateralAsset, null, true, true, false, executionContext);
			} else if (collateralAsset instanceof ReceivableAsset) {
				List<ReceivableBankAccount> bankAccountList = collateralAssetManager.findBankAccountsForReceivableAsset((ReceivableAsset)collateralAsset);
				// Sorted so the accounts are always processed in the same order.
				Collections.sort(bankAccountList, new ReceivableBankAccountComparatorByBankAccount());
				for (ReceivableBankAccount account : bankAccountList) {
					collateralManager.convertDeleteAccountReservationForReceivableBankAccount((ReceivableAsset)collateralAsset, account, executionContext);
				}
			}
		} catch (EJBException e) {
			// Unwrap the real cause of the EJBException.
			Throwable e2 = e.getCause();
			if (e2 instanceof RuntimeException) {
				throw (RuntimeException)e2;
			}
			throw new RuntimeException(e2);
		}
	}

	private List<AccountBlockage> convertDeleteAccountReservation(DepositAsset asset, MethodExecutionContext executionContext) {
		List<AccountBlockage> ret = new ArrayList<AccountBlockage>();
		// A copy is sorted, so the entity's own collection keeps its order.
		List<AccountBlockage> accountBlockageList = new ArrayList<AccountBlockage>(asset.getAccountBlockages());
		Collections.sort(accountBlockageList, new DepositAccountBlockageComparatorByBlockageStartDate());
		for (AccountBlockage accountBlockage : accountBlockageList) {
			// Already terminated blockages skip the service call. They are still returned so the
			// caller saves every blockage.
			if (accountBlockage.getState() == null || !accountBlockage.getState().equals("Terminated")) {
				// Goes through collateralManager so each blockage is terminated in its own
				// transaction. A fault on a later blockage then leaves earlier terminations
				// committed.
				collateralManager.convertDeleteAccountReservationForAccountBlockage(asset, accountBlockage, executionContext);
			}
			// Every blockage is returned, whether or not it was terminated just now.
			ret.add(accountBlockage);
		}
		// Called after the account blockage reservations have been deleted.
		collateralManager.convertDeleteAccountReservationForWholeAccount(asset, executionContext);
		return ret;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void convertDeleteAccountReservationForAccountBlockage(DepositAsset asset, AccountBlockage accountBlockage, MethodExecutionContext executionContext) {
		try {
			accountRestraintServiceWrapper.convertDeleteAccountReservationForAccountBlockage(asset, accountBlockage);
			// The state changes only after the service call succeeds.
			accountBlockage.setState("Terminated");
			save(accountBlockage, executionContext);
		} catch (Fault fault) {
			processFault(fault);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void convertDeleteAccountReservationForWholeAccount(DepositAsset asset, MethodExecutionContext executionContext) {
		try {
			accountRestraintServiceWrapper.convertDeleteAccountReservationForWholeAccount(asset);
			// The ID is cleared only on success and is not saved here. The caller saves the asset
			// afterwards.
			asset.setWholeAccountBlockageID(null);
		} catch (Fault fault) {
			processFault(fault);
		} 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void convertDeleteAccountReservationForReceivableBankAccount(ReceivableAsset asset, ReceivableBankAccount account, MethodExecutionContext executionContext) {
		try {
			accountRestraintServiceWrapper.convertDeleteAccountReservationForReceivableBankAccount(asset, account);
			save(account, executionContext);
		} catch (Fault fault) {
			processFault(fault);
		}
	}

	/**
	 * Always throws. Details longer than 500 characters are cut, so an 800-character reason
	 * becomes 503 characters with the "..." suffix.
	 */
	private void processFault(Fault fault) {
		String reason = fault.getFaultInfo().getDetails().toString();
		if (reason != null && reason.length() > 500) {
			reason = reason.substring(0, 500) + "...";
		}
		String message = "Service error: " + " errorCode: " + fault.getFaultInfo().getErrorCode() + " reason: " + reason;
		String msguid = "";
		// Without a thread-local context, the message UID and endpoint stay empty strings.
		if (MethodExecutionContextTreadLocal.get() != null && MethodExecutionContextTreadLocal.get().getMethodExecutionParameters() != null) {
			msguid = (String) MethodExecutionContextTreadLocal.get().getMethodExecutionParameters().get("MSG_UID");
		}
		String endpointAddress = "";
		if (MethodExecutionContextTreadLocal.get() != null && MethodExecutionContextTreadLocal.get().getMethodExecutionParameters() != null) {
			endpointAddress = (String) MethodExecutionContextTreadLocal.get().getMethodExecutionParameters().get("ENDPOINT_ADDRESS");
		}
		throw new ValidationExceptionNonRollbacking(new ValidationResult("cscollateral/webserviceError", new Object[] {
				msguid + ", " + endpointAddress, message }));
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Long> getLegalCollateralIdsByPartner(ModelingEntity modelingEntity) {
		// Matches loans whose main debtor role belongs to the partner or to any partner with the
		// same essoGroupCluid.
		Partner partner = this.modelingManager.findEagerlyModelingEntity(modelingEntity).getPartner();
		
		TypedQuery<Long>  query =  this.getCrudManager().getEntityManager().createQuery("select lcl.collateral.id from LoanCollateralLink lcl" +
				" where lcl.loan.mainDebtor.id in (" +
				"select r.id from PartnerLoanRole r" +
				" where r.partner = :partner or r.partner.essoGroupCluid = :essoGroupCluid)", Long.class);
		query.setParameter("partner", partner);
		query.setParameter("essoGroupCluid", partner.getEssoGroupCluid());
		List<Long> resultList = query.getResultList();
		
		
		query =  this.getCrudManager().getEntityManager().createQuery("select lcl.collateral.id from RelationChangeItem lcl" +
				" where lcl.basicLoan.mainDebtor.id in (" +
				"select r.id from PartnerLoanRole r" +
				" where r.partner = :partner or r.partner.essoGroupCluid = :essoGroupCluid)", Long.class);
		query.setParameter("partner", partner);
		query.setParameter("essoGroupCluid", partner.getEssoGroupCluid());
		// Both lists are appended as they are, so an ID found in both tables appears twice.
		resultList.addAll(query.getResultList());

		return resultList;
	}
	
	public boolean hasRLRating(Long collateralId) {
		String jpql = "select count(rating) from Collateral collateral inner join collateral.collateralProviders collateralProvider inner join collateralProvider.partner partner inner join partner.fscsClientRating rating "
				+ " where collateral.id = ? and (rating.clientRating like ? or rating.clientRating = ?) ";
		// Counts provider ratings that start with "R" or equal "L". Any non-zero count returns
		// true.
		Integer nonRXClientRatingCount = new Integer(runJPQLQuery(jpql ,new Object[] {collateralId, "R%", "L"}).get(0).toString());
		return (nonRXClientRatingCount != null && nonRXClientRatingCount.intValue() != 0);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<BasicLoan> findAllLoansForCollateral(Collateral c) {
		// A set, so a loan reached through both links and change items is returned once. The list
		// order is arbitrary.
		Set<BasicLoan> result = new HashSet<BasicLoan>();
		List<BasicLoan> linkResults = runJPQLQuery(
				"SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN FETCH loan.mainDebtor mainDebtor LEFT JOIN FETCH loan.borrowers borrower" +
				" LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH borrower.partner" +
				" LEFT JOIN FETCH mainDebtor.sjmPartner LEFT JOIN FETCH borrower.sjmPartner" +
				" LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=?", BasicLoan.class, new Object[] {c}
		);  
		if (CollectionUtils.isNotEmpty(linkResults)) {
			result.addAll(linkResults);
		}
		List<BasicLoan> changeItemResults = runJPQLQuery(
				"SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN FETCH loan.mainDebtor mainDebtor LEFT JOIN FETCH loan.borrowers borrower" +
				" LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH borrower.partner" +
				" LEFT JOIN FETCH mainDebtor.sjmPartner LEFT JOIN FETCH borrower.sjmPartner" +
				" LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=?", BasicLoan.class, new Object[] {c}
		);
		if (CollectionUtils.isNotEmpty(changeItemResults)) {
			result.addAll(changeItemResults);
		}
		return new ArrayList<BasicLoan>(result);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> findAllMaindebtorPartnerDescriptionForCollateral(Collateral c) {
		// Loans with status "Terminated" are left out. Descriptions are merged into a set, so
		// duplicates collapse.
		Set<String> result = new HashSet<String>();
		List<String> mainDebtorDescriptions = runJPQLQuery(
				"SELECT DISTINCT mainDebtor.partner.description FROM BasicLoan loan LEFT JOIN loan.mainDebtor mainDebtor" +
				" LEFT JOIN mainDebtor.partner mdPartner" +		
				" LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=? and loan.status <> ? ",
				new Object[] {c,"Terminated"});
		if (CollectionUtils.isNotEmpty(mainDebtorDescriptions)) {
			result.addAll(mainDebtorDescriptions);
		}
		List<String> mainDebtorDescriptionsBychangeItems = runJPQLQuery(
				"SELECT DISTINCT mainDebtor.partner.description FROM BasicLoan loan LEFT JOIN loan.mainDebtor mainDebtor" +
				" LEFT JOIN mainDebtor.partner mdPartner" +		
				"LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? and loan.status <> ? ",
				new Object[] {c,"Terminated"});
		if (CollectionUtils.isNotEmpty(mainDebtorDescriptionsBychangeItems)) {
			result.addAll(mainDebtorDescriptionsBychangeItems);
		}
		return result;
	}
}
