package cz.talberia.colmanejb;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.collateral.EligibilityManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.CSDocumentUtils;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.rules.NotificationRules;
import cz.talberia.colmanejb.util.RateHelper;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

    private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());

    @EJB private ChangeItemManager changeItemManager;
    @EJB private CollateralAssetManager collateralAssetManager;


    @Override
	public Collateral sendNotifOnTermination(Collateral input, MethodExecutionContext executionContext) {
    	// Starts the release workflow only while no termination notice has been sent. The user's
    	// release flag decides when it is set; when it is null,
    	// canStartReleaseOfCollateralWorkflow decides. Every other case sends the notification.
    	if(!Boolean.TRUE.equals(input.getNotificationoOfTerminationSent()) && (Boolean.TRUE.equals(input.getReleaseOfCollateralByUser()) || (null == input.getReleaseOfCollateralByUser() && canStartReleaseOfCollateralWorkflow(input)))) {
    		logger.info("Starting Release of Collateral Workflow (marking automatically released collaterals): " + input.getCollateralID());
    		markForReleaseOfCollateralWorkflow(input, executionContext);
    	} else {
    		send3026Notification(input, executionContext);
    	}
		MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
		// The asset refresh is skipped only in EOD mode of a CSMethodExecutionContext. Any other
		// context, null included, gets the refresh.
		if(!(ctx instanceof CSMethodExecutionContext) || !((CSMethodExecutionContext) ctx).isEodMode()) {
			
	    	// Reloads by id so the asset refresh and save work on the managed instance rather than
	    	// the passed-in object.
	    	input = (Collateral) getCrudManager().find(Collateral.class, input.getId());
			collateralAssetManager.refreshAssetWithSave(input, input.getCurrentModeling(), executionContext);

		}
		
		// Flush before the refresh below, because refresh overwrites the managed state with the
		// database row and would drop any change not yet flushed.
		getCrudManager().getEntityManager().flush();

    	// Reload and refresh so the caller gets the database state after the workflow or
    	// notification step and any asset refresh.
    	input = (Collateral) getCrudManager().find(Collateral.class, input.getId());
		getCrudManager().getEntityManager().refresh(input);
		
		return input;
	}
    
    private InternalDocument generateTerminationDocument(Collateral collateral, String documentOperation, MethodExecutionContext ctx) {
    	InternalDocument result = null;
		CSDocumentManager documentManager = (CSDocumentManager)EJBHelper.getInstance().getEjb(CSDocumentManager.class);

		BasicLoan mainProduct = NotificationRules.getMainProduct(collateral);
		// Without a main product no document is generated and the caller gets null.
		if (mainProduct == null) {
		    return null;
		}
		
		Document dummy = new Document();
		if (mainProduct != null && mainProduct.getMainDebtor() != null) {
		    dummy.setOwnerInDms(mainProduct.getMainDebtor().getPartner());
		}
		if (dummy.getOwnerInDms() != null) {
		    dummy.setClientCategory(dummy.getOwnerInDms().getClientCategory());
		    dummy.setServicingCategory(dummy.getOwnerInDms().getServicingCategory());
		}
		dummy.setDocumentCollateralAsset(collateral.getCollateralAsset());

		// Only the first matching document type is used. With none found, no document is created
		// and null is returned.
		List<Document> documentTypes = documentManager.getDocumentTypes(dummy, null, documentOperation, ctx);
		if (!CollectionUtils.isEmpty(documentTypes)) {
		    result = documentManager.createInternalDocument(documentTypes.get(0), dummy.getOwnerInDms(), collateral, "cz", true);
		    if (result == null) {
				return null;
		    }

		    result = (InternalDocument) documentManager.saveBusiness(result, ctx);

		    result = (InternalDocument) save(result, ctx);

		    // The template definition must be set before the print fields below, which read the
		    // template code and definition.
		    documentManager.setPrintingTemplateDefinitionWithoutSave(result);

		    result.setPrnCurrentContractName(CSDocumentUtils.getFirstContractName(result.getOwnerInDms().getClientCategory(),result.getPrintingTemplateCode()));
		    result.setPrnCurrentContractAgreementNumber(CSDocumentUtils.convertContractAgreementNumber(
		            collateral.getAgreementNumber(),
		            result.getPrintingTemplateDefinition()));
		    result.setPrnCurrentContractSignatureDate(collateral.getSignedDate());

		    // Leading zeros are stripped, so "000123" becomes "123" and "000" becomes "". A null
		    // loan number gives "".
		    result.setEvidenceNumber(mainProduct.getLoanNumber() != null ? mainProduct.getLoanNumber().replaceAll("^0+", "") : "");
		    result.setState("draft");
		    // Saved as draft before generation, and saved again after it so the generated content
		    // is persisted.
		    result = (InternalDocument) save(result, ctx);

		    result = documentManager.generateDocument(result, ctx);
		    result = (InternalDocument) save(result, ctx);
		}
    	return result;
    }

	public boolean validToTermination(Collateral collateral) {
		// A grace period that is absent or already past allows termination.
		boolean validToTermination = collateral.getGracePeriodDate() == null || collateral.getGracePeriodDate().before(new Date());
		validToTermination = validToTermination && validToForOtherFutureDebts(collateral);
		return validToTermination;
	}

	public boolean willBeTerminatedOnActivatePendingRelations(Collateral collateral, ModelingEntity currentModeling) {

		// Reloads the collateral so its links are read from the persistence context, not from the
		// passed-in object.
		collateral = find(Collateral.class, collateral.getId());
		boolean allLinkDeleted = true;
		// Every current link needs a "deleted" relation change item in this modeling. A collateral
		// with no links counts as all deleted.
		for(LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()){
			List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loanCollateralLink.getLoan(), collateral, currentModeling, "deleted");
			if (items== null || items.size() == 0){
				allLinkDeleted = false;
				break;
			}
		}
		boolean noCreatedRelation = changeItemManager.getRelationChangeItemsByCollateral(collateral, currentModeling, "created").isEmpty();
		return allLinkDeleted && noCreatedRelation && validToTermination(collateral);
	}

	/**
	 * Valid when there is no date, when the date is past, or when some provider has a client
	 * rating starting with "R".
	 */
	private boolean validToForOtherFutureDebts(Collateral collateral) {
		boolean valid =
				collateral.getValidToForOtherFutureRec() == null ||
				(collateral.getValidToForOtherFutureRec() != null && collateral.getValidToForOtherFutureRec().before(new Date())) ||
				(collateral.getValidToForOtherFutureRec() != null && hasProviderWithRxRating(collateral));
		// A future validity date without a provider rated "R" always makes the collateral invalid.
		// A date equal to now also fails unless such a provider exists.
		if(collateral.getValidToForOtherFutureRec() != null && collateral.getValidToForOtherFutureRec().after(new Date()) && ! hasProviderWithRxRating(collateral)){
			valid = false;
		}
		return valid;
	}

	/**
	 * True as soon as one provider's client rating starts with "R". Providers without a rating
	 * object, or with a null rating string, are skipped.
	 */
	private boolean hasProviderWithRxRating(Collateral collateral) {
		boolean has = false;
		for(CollateralProvider collateralProvider : collateral.getCollateralProviders()){
			if(collateralProvider.getPartner().getFscsClientRating() == null) {
				continue;
			}
			String clientRating = collateralProvider.getPartner().getFscsClientRating().getClientRating();
			has = (clientRating!= null && clientRating.startsWith("R" )) ? true : false;
			if(has == true){
				break;
			}
		}
		return has;
	}
	
    @Override
    public List<RealEstatePledger> getRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	// An empty or null set returns an empty list without running a query with an empty IN
    	// parameter.
    	if(collaterals == null || collaterals.isEmpty()){
        	return Lists.newArrayList();
        }
    	Map<String, Object> params = new HashMap<String, Object>();
        params.put("collaterals", collaterals);
    	// DISTINCT is needed because the joins to the item's other pledgers and to the collaterals
    	// multiply rows. rep2 fetches all pledgers of the same asset item.
    	return runJPQLQuery("SELECT distinct rep" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " LEFT JOIN FETCH rep.partner p" 
    			+ " LEFT JOIN FETCH rep.sjmPartner sp"
    			+ " LEFT JOIN FETCH rep.containers containers" 
    			+ " LEFT JOIN FETCH rep.cadastreREShare cadastreREShare"
    			+ " LEFT JOIN FETCH cadastreREShare.shareOwner1" 
    			+ " LEFT JOIN FETCH cadastreREShare.shareOwner2"
    			+ " JOIN FETCH rep.realEstateAssetItem reai"
    			+ " JOIN FETCH reai.realEstatePledgers rep2"
    			+ " LEFT JOIN FETCH reai.propertyCertificate pc"
    			+ " LEFT JOIN FETCH reai.lotSimEvidenceReai evidence"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals",
    			RealEstatePledger.class, params);
    }
	
	@Override
    public Long countRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	// Unlike the list variant, an empty or null set returns null, not zero, so callers must
    	// check for null.
    	if(collaterals == null || collaterals.isEmpty()){
        	return null;
        }
		// Counts distinct pledgers for the same reason the list query uses DISTINCT.
		String jpql = "SELECT count(distinct rep)" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " LEFT JOIN rep.cadastreREShare cadastreREShare"
    			+ " JOIN rep.realEstateAssetItem reai"
    			+ " JOIN reai.realEstatePledgers rep2"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals";
    	TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
    	query.setParameter("collaterals", collaterals);
    	return query.getSingleResult();
	}
	
    @Override
    public List<RealEstatePledger> getIdentifiedRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	if(collaterals == null || collaterals.isEmpty()){
        	return Lists.newArrayList();
        }
    	Map<String, Object> params = new HashMap<String, Object>();
        params.put("collaterals", collaterals);
    	// Same as the full query but limited to IDENTIFIED pledgers and with fewer associations
    	// fetched.
    	return runJPQLQuery("SELECT distinct rep" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " LEFT JOIN FETCH rep.partner p" 
    			+ " LEFT JOIN FETCH rep.sjmPartner sp"
    			+ " JOIN FETCH rep.realEstateAssetItem reai"
    			+ " JOIN FETCH reai.realEstatePledgers rep2"
    			+ " LEFT JOIN FETCH reai.propertyCertificate pc"
    			+ " LEFT JOIN FETCH reai.lotSimEvidenceReai evidence"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals" 
            	+ " AND rep.state = 'IDENTIFIED' ",
    			RealEstatePledger.class, params);
    }
	
	@Override
    public Long countIdentifiedRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	// Returns null, not zero, for an empty or null set.
    	if(collaterals == null || collaterals.isEmpty()){
        	return null;
        }
		String jpql = "SELECT count(distinct rep)" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " JOIN rep.realEstateAssetItem reai"
    			+ " JOIN reai.realEstatePledgers rep2"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals" 
            	+ " AND rep.state = 'IDENTIFIED' ";
    	TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
    	query.setParameter("collaterals", collaterals);
    	return query.getSingleResult();
	}

	@Override
	public Long countOtherAgreementsPledgeRegistrarEntryNos(Collateral collateral) {
    	// A null collateral returns null rather than zero.
    	if(collateral == null){
        	return null;
        }
		// COUNT ignores null values, so agreements without a registrar entry number are not
		// counted, and repeated numbers count once.
		String jpql = "SELECT count(distinct oa.pledgeRegistrarEntryNo)" 
    			+ " FROM " + OtherAgreement.class.getSimpleName() + " oa" 
    			+ " WHERE oa.collateral = :collateral ";
    	TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
    	query.setParameter("collateral", collateral);
    	return query.getSingleResult();
	}

	@Override
    public Collateral refreshCollateral(Collateral collateral, boolean eodMode, String currency) {
        logger.info("Starting UC__UC01191_Refresh_Collateral...");
        logger.debug("Collateral ID: " + collateral.getId());
        // Fill in implementation fields
        collateral = CollateralAssetBatchHelper.getImplementation(collateral);

        // 1. Calculate eligibility
        calculateEligibility(collateral, eodMode);

        // 2. Exchange Limit Amount
        collateral.setLimitFixedAmountBCCY(RateHelper.getInstance().exchange(collateral.getLimitFixedAmount(), collateral.getCurrency()));
        // This runs after the limit exchange, so the exchange still uses the collateral's previous
        // currency. A null currency falls back to the asset currency.
        collateral.setCurrency(currency == null ? collateral.getCollateralAsset().getCurrency() : currency);
        
        calculateInitialValues(collateral);
        
        // Electronic pledge erasure is refreshed only for APPROVED collaterals.
        if(Collateral.States.APPROVED.equals(collateral.getState())) {
	        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
        	refreshElectronicPledgeErasure(collateral, context);
        }
        
        logger.info("Finished UC__UC01191_Refresh_Collateral");
        return collateral;
    }



	@Override
	public void calculateInitialValues(Collateral collateral) {
		if(!canStoreInitials(collateral)){
			return;
		}
		collateral.setInitialAllocatedValue(collateral.getActualResult().getAllocatedValue());
        collateral.setInitialAllocatedValueBCCY(collateral.getActualResult().getAllocatedValueBCCY());
        // Both initial currencies come from the asset, not from the collateral currency.
        collateral.setInitialAllocatedCurrency(collateral.getCollateralAsset().getCurrency());
        collateral.setInitialAcceptableValue(collateral.getActualResult().getAcceptableValue());
        collateral.setInitialAcceptableValueBCCY(collateral.getActualResult().getAcceptableValue());
        collateral.setInitialCurrency(collateral.getCollateralAsset().getCurrency());
        collateral.setInitialExternalPriorClaims(collateral.getActualResult().getExternalPriorClaims());
        collateral.setInitialExternalPriorClaimsBCCY(collateral.getActualResult().getExternalPriorClaimsBCCY());
        collateral.setInitialInternalPriorClaims(collateral.getActualResult().getInternalPriorClaims());
        collateral.setInitialInternalPriorClaimsBCCY(collateral.getActualResult().getInternalPriorClaimsBCCY());
        collateral.setInitialNominalValue(collateral.getActualResult().getNominalValue());
        collateral.setInitialNominalValueBCCY(collateral.getActualResult().getNominalValueBCCY());
        collateral.setInitialSyndicateCSPercentage(collateral.getSyndicateCSPercentage());
	}
	
	/**
	 * Initials are stored only for an ACTIVATED collateral with an asset and an actual result, and
	 * only when it is floating or its asset has a base value.
	 */
	private boolean canStoreInitials(Collateral collateral) {
		if (collateral == null
				|| !Collateral.States.ACTIVATED.equals(collateral.getState())
				|| collateral.getCollateralAsset() == null
				|| collateral.getActualResult() == null) {
			return false;
		}
		if(collateral.isFloatingCollateral()) {
			return true;
		}
		if(collateral.getCollateralAsset().getBaseValue() != null){
			return true;
		}
		return false;
	}

	@Override
    public void calculateEligibility(Collateral collateral, boolean eodMode) {
        EligibilityManager eligibilityManager = (EligibilityManager) EJBHelper.getInstance().getEjb(EligibilityManager.class);
        eligibilityManager.calculateEligibility(collateral, eodMode);
    }
	
	@Override
	public Collateral saveWithoutChangeAllocationCluster(Collateral collateral, MethodExecutionContext ctx) {
		// Loads the stored cluster and copies it onto the incoming object, so the save keeps the
		// cluster held in the database whatever the caller set.
		Collateral originalCollateral = (Collateral) runJPQLQueryWithSingleResult("select c from Collateral c " +
				"left join fetch c.allocationCluster " +
				"where c.id = ?", Collateral.class, new Object[]{collateral.getId()});
		AllocationCluster originalCluster = originalCollateral.getAllocationCluster();
		collateral.setAllocationCluster(originalCluster);
		return save(collateral, ctx);
	}
	
    @Override
    public List<BasicLoan> getConnectedLoans(Collateral collateral) {
    	// COMMIT mode keeps find from flushing pending changes of the current persistence context.
    	// The finally block always sets AUTO, even on the empty return, whatever the mode was
    	// before.
    	getEntityManager().setFlushMode(FlushModeType.COMMIT);
    	Collateral findCollateral;
    	try {
	        findCollateral = find(Collateral.class, collateral.getId());
	        if(findCollateral == null){
	        	return Lists.newArrayList();
	        }
    	} finally {
        	getEntityManager().setFlushMode(FlushModeType.AUTO);
    	}
        // Lists.transform returns a lazy view, so each find runs when an element is read, after
        // the flush mode has already gone back to AUTO. A loan without an id is returned as it is.
        return Lists.transform(Lists.newArrayList(findCollateral.getLoanCollateralLinks()), new Function<LoanCollateralLink, BasicLoan>() {
            @Override
            public BasicLoan apply(LoanCollateralLink input) {
                if (input.getLoan().getId() != null) {
                    return find(BasicLoan.class, input.getLoan().getId());
                } else {
                    return input.getLoan();
                }
            }
        });
    }
    
    @Override
    public List<BasicLoan> getAllLoans(Collateral collateral) {
    	if( collateral == null || collateral.getId() == null ) {
    		return new ArrayList<BasicLoan>();
    	}
    	// The set merges duplicates across the three queries, so the returned list has no defined
    	// order.
    	Set<BasicLoan> result = new HashSet<BasicLoan>(); 
    	
    	// loans linked with collateral
    	List<BasicLoan> linkResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH loan.borrowers borrower" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN FETCH mainDebtor.sjmPartner"
			   +" LEFT JOIN FETCH borrower.partner" 
			   +" LEFT JOIN loan.loanCollateralLinks link1" 
			   +" WHERE link1.collateral=?",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(linkResults)) {
    		result.addAll(linkResults);
    	}
    	
    	//loans that are in non-deleted change item relations with the collateral
    	List<BasicLoan> changeItemResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH loan.borrowers borrower" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN FETCH mainDebtor.sjmPartner"
			   +" LEFT JOIN FETCH borrower.partner" 
			   +" LEFT JOIN loan.relationChangeItems link2" 
			   +" WHERE link2.collateral=?"
			   +" AND link2.changeType<>'deleted'",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(changeItemResults)) {
    		result.addAll(changeItemResults);
    	}
    	
		//loans that are in deleted change item relations with the collateral
    	List<BasicLoan> deletedChangeItemResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH loan.borrowers borrower" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN FETCH mainDebtor.sjmPartner"
			   +" LEFT JOIN FETCH borrower.partner" 
			   +" LEFT JOIN loan.relationChangeItems link2" 
			   +" WHERE link2.collateral=?"
			   +" AND link2.changeType='deleted'",
			BasicLoan.class, new Object[] {collateral}
		);
    	// Removal runs after both additions, so a loan with a deleted relation change item is
    	// dropped even when a current link still exists.
    	if(CollectionUtils.isNotEmpty(deletedChangeItemResults)) {
    		result.removeAll(deletedChangeItemResults);
    	}
        
        return new ArrayList<BasicLoan>(result);
    }
    
    @Override
	public List<BasicLoan> getAllLoansForCollateral(Collateral collateral) {
		// Same merge and removal as getAllLoans but without fetch joins and without the null
		// guard.
		Set<BasicLoan> result = new HashSet<BasicLoan>();
		
		// loans linked with collateral
		List<BasicLoan> linkResults = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=?", BasicLoan.class, new Object[] { collateral });
		if (CollectionUtils.isNotEmpty(linkResults)) {
			result.addAll(linkResults);
		}

		// loans that are in non-deleted change item relations with the
		// collateral
		List<BasicLoan> changeItemResults = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? AND link2.changeType<>'deleted'", BasicLoan.class,
				new Object[] { collateral });
		if (CollectionUtils.isNotEmpty(changeItemResults)) {
			result.addAll(changeItemResults);
		}

		// loans that are in deleted change item relations with the
		// collateral
		List<BasicLoan> deletedChangeItemResults = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? AND link2.changeType='deleted'", BasicLoan.class,
				new Object[] { collateral });
		if (CollectionUtils.isNotEmpty(deletedChangeItemResults)) {
			result.removeAll(deletedChangeItemResults);
		}

		return new ArrayList<BasicLoan>(result);
	}

    @Override
    public List<BasicLoan> getAllLoansForExportCollaterals(Collateral collateral, boolean onlyLink, Set<String> states) {
        Set<BasicLoan> result = new HashSet<>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("collateral", collateral);
        params.put("states", states);
    	List<BasicLoan> linkResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN loan.loanCollateralLinks link1" 
			   +" WHERE link1.collateral = :collateral"
			   +" AND loan.state IN :states",
			BasicLoan.class, params);
    	if(CollectionUtils.isNotEmpty(linkResults)) {
    		result.addAll(linkResults);
    	}
    	
    	// With onlyLink, loans reached only through pending change items are left out. The states
    	// filter limits the additions only; the removal query ignores loan state.
    	if (!onlyLink){
        	List<BasicLoan> changeItemResults = runJPQLQuery(
        			"SELECT DISTINCT loan" 
    			   +" FROM BasicLoan loan" 
        		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
    			   +" LEFT JOIN FETCH mainDebtor.partner"
    			   +" LEFT JOIN loan.relationChangeItems link2" 
    			   +" WHERE link2.collateral = :collateral"
    			   +" AND link2.changeType<>'deleted'"
    			   +" AND loan.state IN :states",
    			BasicLoan.class, params);
        	if(CollectionUtils.isNotEmpty(changeItemResults)) {
        		result.addAll(changeItemResults);
        	}
    	}
    	
    	//loans that are in deleted change item relations with the collateral
    	List<BasicLoan> deletedChangeItemResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
			   +" LEFT JOIN loan.relationChangeItems link2" 
			   +" WHERE link2.collateral=?"
			   +" AND link2.changeType='deleted'",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(deletedChangeItemResults)) {
    		result.removeAll(deletedChangeItemResults);
    	}
        return new ArrayList<BasicLoan>(result);
    }
}
