package cz.talberia.colmanejb;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.LoanAndCollateralServiceWrapper;
import cz.talberia.colmanejb.util.BasicLoanComparatorNewestFirst;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MainDebtorComparator;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {
	private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());
	
	@EJB
	private SystemPropertyManager systemPropertyManager;
	@EJB
	private CSBatchManager batchManager;
	@EJB
	private PartnerManager partnerManager;
	@EJB
	private BasicLoanManager loanManager;
	@EJB
	private CSNotificationManager notificationManager;
	@EJB
	private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;
	
	
	/**
	 * Acts only in EOD mode and not offline; in every other mode nothing is flagged or saved. The
	 * mode comes from the thread-local context, while ctx is used only for the save.
	 */
	private void markForReleaseOfCollateralWorkflow(Collateral collateral, MethodExecutionContext ctx) {
		if (collateral == null) {
			return;
		}
		
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		if (context != null && context instanceof CSMethodExecutionContext && ((CSMethodExecutionContext)context).isEodMode()) {
			if ((((CSMethodExecutionContext)context)).isOfflineMode()) {
				return;
			} else {
				batchManager.addProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
				save(collateral, ctx);
			}
		}
	}
	
	private boolean isAllowedBOEDocument(Document document) {
		if (document == null) {
			return false;
		}
		// Read on every call as a comma-separated list of document types.
		Set<String> allowedBOETypes = ConverterUtil.split(systemPropertyManager.getPropertyValueAsString("cscollateral", "Document", "AllowedBOEDocumentTypesForProtocolDocument"), ",");
		return allowedBOETypes.contains(document.getDocumentType());
	}
	
	/**
	 * Sends one 3060 per non-null collateral. The returned map keeps input order and holds the
	 * allowed bill-of-exchange DUIDs per collateral.
	 */
	private LinkedHashMap<Collateral, Set<String>> send3060(List<Collateral> terminatedCollaterals, MethodExecutionContext ctx) {
		
		LinkedHashMap<Collateral, Set<String>> result = new LinkedHashMap<>();
		
		if (terminatedCollaterals == null || terminatedCollaterals.isEmpty()) {
			return result;
		}
		
		for (Collateral collateral : terminatedCollaterals) {			
			if (collateral == null) {
				continue;
			}
			result.put(collateral, new HashSet<>());
			Set<Document> actualPrimaryDocuments = collateralActivationSettingsManager.getActualPrimaryDocuments(collateral);
			String documentDUIDs = "";
			
			for (Document primaryDocument : actualPrimaryDocuments) {				
				if (primaryDocument == null) {
					continue;
				}
				if (!StringUtils.isEmpty(documentDUIDs)) {
					documentDUIDs = documentDUIDs + ",";
				}
				
				// Falls back to the CS document number when the DUID is null.
				String duid = (primaryDocument.getDuid() != null ? primaryDocument.getDuid() : primaryDocument.getCsDocumentNumber());
				
				if (this.isAllowedBOEDocument(primaryDocument)) {
					documentDUIDs = documentDUIDs + duid;
					result.get(collateral).add(duid);
				}
			}
			
			Map<String, Object> customAttrs = new HashMap<>();
			customAttrs.put("documentDUID", documentDUIDs);
			logger.info("Sending notification 3060 for collateral: " + collateral.getCollateralID());
			notificationManager.fireNotification("3060", (BusinessEntityHolder) collateral, customAttrs, ctx);
		}
		
		return result;
	}
	
	/**
	 * Always returns an empty map.
	 */
	private LinkedHashMap<Collateral, Set<String>> send3070(Collateral collateral, BasicLoan basicLoan, MethodExecutionContext ctx) {
		
		LinkedHashMap<Collateral, Set<String>> result = new LinkedHashMap<>();
		
		if (collateral == null || basicLoan == null) {
			return result;
		}
		
		Map<String, Object> customAttrs = new HashMap<>();
		customAttrs.put("basicLoanId", basicLoan.getId());
		customAttrs.put("collateralCode", collateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCode());
		logger.info("Sending notification 3070 for collateral: " + collateral.getCollateralID());
		notificationManager.fireNotification("3070", (BusinessEntityHolder) collateral, customAttrs, ctx);
		
		return result;
	}
	
	public void finishReleaseOfCollateralWorkflow(MethodExecutionContext ctx) {	
		// Picks collaterals flagged for the release workflow or set to manual termination
		// (collateralTerminationMethod FALSE) whose termination notification has not been sent.
		// Once the batch below is saved with notificationoOfTerminationSent true, they are not
		// selected again.
		String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral" +
				" where (processingFlags like :markedForRCW or collateralTerminationMethod = FALSE)" +
				" AND (notificationoOfTerminationSent is null or notificationoOfTerminationSent = FALSE) ";
		TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
		// The pattern needs a comma right before the flag inside processingFlags. A flag stored
		// with no comma in front of it does not match.
		query.setParameter("markedForRCW", "%,MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW%");
		List<Collateral> collaterals = query.getResultList();
		if (CollectionUtils.isEmpty(collaterals)) {
			return;
		}	
				
		List<Collateral> manualTerminatedBOEs = new ArrayList<>();
		List<Collateral> autoTerminatedBOEs = new ArrayList<>();
		List<Collateral> manualTerminatedOthers = new ArrayList<>();
		List<Collateral> autoTerminatedOthers = new ArrayList<>();
		
		for(Collateral collateral : collaterals) {
			// Reloads each result by id, then touches the lazy chain up to the collateral code,
			// which the sorting and 3070 attributes need later.
			collateral = find(Collateral.class, collateral.getId());
			// touches the lazy associations so they are loaded
			collateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCode();
			// Flags every selected collateral, including ones picked only for manual termination.
			// The group logic below processes only flagged entries.
			batchManager.addProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
			
			// Four groups: bills of exchange vs. others, manual (FALSE) vs. automatic (null or
			// TRUE).
			if (collateral instanceof CollateralBillOfExchange) {
				if (Boolean.FALSE.equals(collateral.getCollateralTerminationMethod())) {
					manualTerminatedBOEs.add(collateral);
				} else {
					autoTerminatedBOEs.add(collateral);
				}
			} else {
				if (Boolean.FALSE.equals(collateral.getCollateralTerminationMethod())) {
					manualTerminatedOthers.add(collateral);
				} else {
					autoTerminatedOthers.add(collateral);
				}
			}
		}
		
		// Newest id first. The first still-flagged collateral leads its group and absorbs the
		// later ones.
		manualTerminatedBOEs.sort(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
		this.finishReleaseOfCollateralWorkflowForBOEs(manualTerminatedBOEs, ctx);
		
		autoTerminatedBOEs.sort(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
		this.finishReleaseOfCollateralWorkflowForBOEs(autoTerminatedBOEs, ctx);
		
		this.finishReleaseOfCollateralWorkflowForOthers(manualTerminatedOthers, false, ctx);
		
		this.finishReleaseOfCollateralWorkflowForOthers(autoTerminatedOthers, true, ctx);
	}
	
	/**
	 * Each still-flagged collateral forms one group: itself, its cross collaterals found in this
	 * list, and flagged collaterals whose main debtor has the same cluid. Absorbed members lose
	 * the flag, so the loop skips them when it reaches them. Each group gets one 3060 per member
	 * and one startProcessRequest.
	 */
	private void finishReleaseOfCollateralWorkflowForBOEs(List<Collateral> collaterals, MethodExecutionContext ctx) {
		if (CollectionUtils.isEmpty(collaterals)) {
			return;
		}
		
		for (Collateral collateral : collaterals) {
			
			// Set before the flag check, so absorbed collaterals are also marked as notified and
			// saved.
			collateral.setCollateralTerminationMethod(null);
			collateral.setNotificationoOfTerminationSent(true);
			
			if (!batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral)) {
				continue;
			}
	
			List<Collateral> terminatedCollaterals = new ArrayList<>();
			terminatedCollaterals.add(collateral);
			List<Collateral> crossCollaterals = this.getCrossCollaterals(collateral);
			
			for (Collateral crossCollateral : crossCollaterals) {
				// Cross collaterals outside this list are ignored.
				collaterals.stream().filter(coll -> coll.getId().equals(crossCollateral.getId()))
					.forEach(coll -> {
						batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
						terminatedCollaterals.add(coll);
					});
			}
			
			Partner mainDebtor = this.getMainDebtor(collateral);
			collaterals.stream()
						.filter(coll -> !coll.getId().equals(collateral.getId()) && batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll))
						.filter(coll -> this.getMainDebtor(coll).getCluid().equals(mainDebtor.getCluid()))
						.forEach(coll -> {
							batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
							terminatedCollaterals.add(coll);
						});
			
			LinkedHashMap<Collateral, Set<String>> terminatedCollateralsMap = this.send3060(terminatedCollaterals, ctx);
			
			// A failed request is only logged. The flags are still removed and the batch saved as
			// notified.
			try {
				new LoanAndCollateralServiceWrapper().startProcessRequest(terminatedCollateralsMap);
			} catch(cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Fault e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			}
		
			batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
			batchManager.removeProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", collateral);
		}
		
		// Saves every collateral in the list, including the skipped ones.
		this.saveBatch(collaterals, ctx);
	}
	
	private void finishReleaseOfCollateralWorkflowForOthers(List<Collateral> collaterals, boolean isAutomaticTermination, MethodExecutionContext ctx) {
		if (CollectionUtils.isEmpty(collaterals)) {
			return;
		}
		collaterals.stream().sorted((a, b) -> a.getCollateralAsset().getCollateralTypeSettings().getCollateralCode().compareTo(b.getCollateralAsset().getCollateralTypeSettings().getCollateralCode())).collect(Collectors.toList());
		
		// Keyed by id, newest first. Entries with equal ids collapse into one.
		TreeMap<Collateral, BasicLoan> collateralsWithLoans = new TreeMap<>(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
		
		for (Collateral collateral : collaterals) {
			collateral.setCollateralTerminationMethod(null);
			collateral.setNotificationoOfTerminationSent(true);
			List<BasicLoan> loans = getActiveLoans(collateral);
			BasicLoan latestLoan = null;
			
			// For collaterals ended by loan termination, the freshly terminated loans are added to
			// the active ones. Their query orders by termination date descending, so get(0) is the
			// most recent.
			if (batchManager.hasProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", collateral)) {
				List<BasicLoan> terminatedLoans = this.getFreshlyTerminatedLoans(collateral);				
				if (!CollectionUtils.isEmpty(terminatedLoans)) {
					loans.addAll(terminatedLoans);
					latestLoan = terminatedLoans.get(0);
				} else {
					latestLoan = this.getLatestTerminatedLoan(collateral);
					if (latestLoan != null) {
						loans.add(latestLoan);
					}
				}
			} else {						
				latestLoan = this.getLatestActiveLoan(collateral);
			}
			// Fallback when no loan was chosen yet. The latest terminated loan is added to the
			// 3070 list only when there are no active loans.
			if (latestLoan == null) {
				latestLoan = getLatestTerminatedLoan(collateral);
				if (latestLoan != null && CollectionUtils.isEmpty(loans)) {	
					loans.add(latestLoan);
				}
			}
			// One 3070 per loan linked to the collateral.
			for (BasicLoan loan : loans) {
				this.send3070(collateral, loan, ctx);
			}
			// Collaterals without any loan still get marked as notified, but never reach
			// startProcessRequest.
			if (latestLoan != null) {
				collateralsWithLoans.put(collateral, latestLoan);
			}	
		}
		
		for (Collateral collateral : collateralsWithLoans.keySet()) {			
			if (!batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral)) {
				continue;
			}
			
			LinkedHashMap<Collateral, BasicLoan> terminatedCollateralsMap = new LinkedHashMap<>();
			terminatedCollateralsMap.put(collateral, collateralsWithLoans.get(collateral));			
			List<Collateral> crossCollaterals = this.getCrossCollaterals(collateral);
			
			for (Collateral crossCollateral : crossCollaterals) {
				collateralsWithLoans.keySet().stream().filter(coll -> coll.getId().equals(crossCollateral.getId()))
					.forEach(coll -> {
						batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
						terminatedCollateralsMap.put(coll, collateralsWithLoans.get(coll));
					});
			}
			
			// The group's main debtor comes from the leading collateral's chosen loan, reloaded.
			// Other members are matched via getMainDebtor by cluid.
			Partner mainDebtor = this.find(BasicLoan.class, collateralsWithLoans.get(collateral).getId()).getMainDebtor().getPartner();			
			collateralsWithLoans.keySet().stream()
											.filter(coll -> !coll.getId().equals(collateral.getId()) && batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll))
											.filter(coll -> this.getMainDebtor(coll).getCluid().equals(mainDebtor.getCluid()))
											.forEach(coll -> {
												batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
												terminatedCollateralsMap.put(coll, collateralsWithLoans.get(coll));
											});
			try {
				new LoanAndCollateralServiceWrapper().startProcessRequest(terminatedCollateralsMap, mainDebtor, isAutomaticTermination);
			} catch(cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Fault e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			}
			batchManager.removeProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", collateral);
			batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
		}
		saveBatch(collaterals, ctx);
	}
	
	private List<BasicLoan> getFreshlyTerminatedLoans(Collateral collateral) {		
		if (collateral == null) {
			return new ArrayList<>();
		}
		
		// The state is matched with the literal "Terminated"; only loans carrying
		// LOAN_RECENTLY_TERMINATED in processingFlags count.
		List<BasicLoan> results = runJPQLQuery("SELECT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE loan.state = ? and link1.collateral = ? and loan.processingFlags like '%LOAN_RECENTLY_TERMINATED%' ORDER BY loan.terminationDate DESC NULLS LAST", 
				BasicLoan.class, 
				new Object[]{"Terminated", collateral}); 
		
		if (CollectionUtils.isEmpty(results)) {
			return new ArrayList<>();
		}
		
		return results;
	}
	
	private BasicLoan getLatestTerminatedLoan(Collateral collateral) {
		if (collateral == null) {
			return null;
		}
		
		List<BasicLoan> results = runJPQLQuery("SELECT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE loan.state = ? and link1.collateral = ? ORDER BY loan.terminationDate DESC NULLS LAST", 
				BasicLoan.class, 
				new Object[]{"Terminated", collateral}); 
		
		if (CollectionUtils.isEmpty(results)) {
			return null;
		}
		
		return results.get(0);
	}
	
	private BasicLoan getLatestActiveLoan(Collateral collateral) {
		if (collateral == null) {
			return null;
		}
		
		List<BasicLoan> basicLoans = this.getActiveLoans(collateral);
		
		if (CollectionUtils.isEmpty(basicLoans)) {
			return null;
		}
		basicLoans.sort(new BasicLoanComparatorNewestFirst());
		return basicLoans.get(0);
	}

	private List<BasicLoan> getActiveLoans(Collateral collateral) {		
		if (collateral == null) {
			return new ArrayList<>();
		}		
		// The state is matched with the literal "active".
		List<BasicLoan> result = runJPQLQuery("SELECT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE loan.state = ? and link1.collateral = ? ", BasicLoan.class, new Object[]{"active", collateral}); 
		if (CollectionUtils.isEmpty(result)) {
			return new ArrayList<>();
		}
		
		return result;
	}
	
	/**
	 * Collaterals sharing any loan with the given one, without itself. A collateral linked through
	 * several loans appears once per loan.
	 */
	public List<Collateral> getCrossCollaterals(Collateral collateral) {
		List<Collateral> result = new ArrayList<>();
		
		if (collateral == null) {
			return result;
		}
		
		List<BasicLoan> loans = this.getAllLoansForCollateral(collateral);
		
		if (CollectionUtils.isEmpty(loans)) {
			// No loans is logged as an error and yields an empty list.
			logger.error("Cannot find any loans for collateral: " + collateral);
			return result;
		}
		
		for (BasicLoan basicLoan : loans) {
			result.addAll(loanManager.getConnectedCollaterals(basicLoan));
		}
		
		result.removeIf(coll -> coll.getId().equals(collateral.getId()));
		
		return result;
	}

	public boolean hasBorrowedPrimaryDocument(Collateral collateral) {
		if (collateral == null) {
			return false;
		}
		return collateralActivationSettingsManager.getPrimaryDocuments(collateral).stream().anyMatch(document -> document.getBorrowed() != null);
	}
	
	/**
	 * Three-valued: null once internal notification 3100 was sent, whatever the state. Otherwise
	 * true only in PREACTIVATED or ACTIVATED.
	 */
	public Boolean availableForBorrowDocuments(Long collateralId) {
		if (collateralId == null) {
			return false;
		}
		Collateral collateral = find(Collateral.class, collateralId);
		boolean available = Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()).contains(collateral.getState());
		if(!CollectionUtils.isEmpty(notificationManager.wasNotificationSent(collateral, "3100", TaskNotification.NotificationTypes.INTERNAL))) {
			return null;
		}
		return available;
	}
	
	@Override
	public Partner getMainDebtor(Collateral collateral) {
		if (collateral == null) {
			return null;
		}
		
		List<PartnerLoanRole> mainDebtors = this.getAllMainDebtors(collateral);
		
		if (CollectionUtils.isEmpty(mainDebtors)) {
			return null;
		}
		
		// reloads each role and touches its associations so they are loaded
		for (PartnerLoanRole mainDebtor : mainDebtors) {
			if (mainDebtor == null) {
				continue;
			}
			mainDebtor = find(PartnerLoanRole.class, mainDebtor.getId());
			mainDebtor.getLoanOfMainDebtor().getId();
			mainDebtor.getPartner();
		}
		
		// The first role in MainDebtorComparator order supplies the partner.
		mainDebtors.sort(new MainDebtorComparator());
		return mainDebtors.get(0).getPartner();
	}
	

	/**
	 * True for a bill-of-exchange asset unless all three hold: it has actual primary documents,
	 * each has an activation document setting, and hasMainDebtorWithoutRxRating is true. Other
	 * assets always give false.
	 */
	private boolean needsLegacyTerminationNotification(Collateral collateral) {
		if (collateral == null) {
			return false;
		}
		collateral = find(Collateral.class, collateral.getId());
		if (collateral.getCollateralAsset() != null && collateral.getCollateralAsset() instanceof BillOfExchangeAsset) {
			if (!CollectionUtils.isEmpty(collateral.getActualPrimaryDocuments()) &&
					!collateral.getActualPrimaryDocuments().stream().anyMatch(document -> document.getCollateralActivationDocumentSetting() == null) &&
					hasMainDebtorWithoutRxRating(collateral)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * True when any main debtor's FSCS client rating is accepted by partnerManager.isRxRating.
	 */
	private boolean hasMainDebtorWithoutRxRating(Collateral collateral) {
		if (collateral == null) {
			return false;
		}
		return getAllMainDebtors(collateral).stream().anyMatch(debtor -> partnerManager.isRxRating(debtor.getPartner().getFscsClientRating()));
	}
	
	
	/**
	 * Empty result for no entry numbers or an empty provider description. With no states given,
	 * all five listed states are searched. The set drops a collateral matched through several
	 * providers.
	 */
	public Set<Collateral> getCollateralsByPledgeRegistryEntryNumberAndProvider(Set<String> pledgeRegistryEntryNumbers, String collateralProviderDescription, List<String> collateralStates) {
		Set<Collateral> result = new HashSet<>();
		
		if (CollectionUtils.isEmpty(pledgeRegistryEntryNumbers) || StringUtils.isEmpty(collateralProviderDescription)) {
			return result;
		}
		
		if (CollectionUtils.isEmpty(collateralStates)) {
			collateralStates = Arrays.asList(Collateral.States.MODELED.getText(), Collateral.States.APPROVED.getText(), Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(), Collateral.States.TERMINATED.getText());
		}
		
		String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral inner join collateral.collateralProviders providers where collateral.pledgeRegistrarEntryNo in :prens and collateral.state in :states and providers.partnerDescription = :description";
		TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
		query.setParameter("prens", pledgeRegistryEntryNumbers);
		query.setParameter("description", collateralProviderDescription);
		query.setParameter("states", collateralStates);
		List<Collateral> collaterals = query.getResultList();
		if (CollectionUtils.isEmpty(collaterals)) {
			return result;
		}
		
		result.addAll(collaterals);
		
		return result;
	}
	
}
