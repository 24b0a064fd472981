package cz.talberia.colmanejb;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.SchemaHelper;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.DeleteUtil;
import cz.talberia.colmanejb.util.LuhnAlgorithm;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements
		CollateralManager {

    public static final String COLLATERAL_ACTIVE_STATE = "activated";
    public static final String COLLATERAL_PREACTIVATED_STATE = "preactivated";
    public static final String COLLATERAL_CALCULATE_VALID_TO = "calculateValidTo";

	private static final String ACCOUNT_BLOCKAGE_STATE_ACTIVE = "Active";
	private static final String ACCOUNT_BLOCKAGE_STATE_TERMINATED = "Terminated";

    public static final String MSG_UID = "MSG_UID";
	public static final String ENDPOINT_ADDRESS = "ENDPOINT_ADDRESS";
    private static final String MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW = "MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW";
    private static final String TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION_PROC_FLAG = "TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION";

	/**
	 * Every fragment ends with a space so this text can be placed directly before further query
	 * clauses. The aliases cont1 to cont9 are taken by these joins.
	 */
	private static final String CONTAINER_JOINS = "LEFT JOIN FETCH coll.prnBondDetailsContainer cont1 " +
		"LEFT JOIN FETCH coll.prnCorpCompSharePledgeAgrmContainer cont2 LEFT JOIN FETCH coll.prnCorpMovablePledgeAgrContainer cont3 " +
		"LEFT JOIN FETCH coll.prnRecPAgContainer cont4 LEFT JOIN FETCH coll.prnSecurityPledgeContainer cont5 LEFT JOIN FETCH coll.prnSubordinateDetailsContainer cont6 " +
		"LEFT JOIN FETCH coll.prnFuturePledgeContainer cont7 LEFT JOIN FETCH coll.prnREItemPledgeShareContainer cont8 LEFT JOIN FETCH coll.prnSecLoansContainer cont9 ";

	public static final ConcurrentSimpleDateFormat dateFormat = new ConcurrentSimpleDateFormat("dd.MM.yyyy");
	private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());
	
	@EJB private SchemaHelper schemaHelper;	
	@EJB private AllocationClusterManager clusterManager;
	@EJB private ChangeItemManager changeItemManager;
	@EJB private CSSequenceManager sequenceManager;
	@EJB private BusinessEntityManager businessEntityManager;
	@EJB private LoanCollateralLinkManager linkManager;
	@EJB private SystemPropertyManager systemPropertyManager;
	@EJB private CollateralAssetManager collateralAssetManager;
	@EJB private ModelingManager modelingManager;
	@EJB private ModelValidation modelValidationManager;
	@EJB private CSBatchManager batchManager;
	@EJB private ColmanUserManager colmanUserManager;
	@EJB private StateMachineManager stateMachineManager;
	@EJB private CollateralAssetBatchManager collateralAssetBatchManager;
	@EJB private PartnerManager partnerManager;
	@EJB private CodeListManager codeListManager;
	@EJB private RuleExecutor ruleExecutor;
	@EJB private CollateralManager collateralManager;
	@EJB private CrudManager crudManager;
	@EJB private CollateralAssetItemManager collateralAssetItemManager;
	@EJB private BasicLoanManager loanManager;
    @EJB private CSNotificationManager notificationManager;
    @EJB private PartnerRoleManager partnerRoleManager;
    @EJB private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;
    private AccountReservationServiceWrapper accountRestraintServiceWrapper;

	@PostConstruct
	public void init() {
		// The wrapper is created with new, once per bean instance, rather than being injected by
		// the container.
		accountRestraintServiceWrapper = new AccountReservationServiceWrapper();
	}
	
	@Override
	public <E extends AuditedEntity<?>> void delete(Collateral collateral, MethodExecutionContext executionContext) {
		try {
			// Loan links are deleted before anything else, so no link still points at the
			// collateral when the collateral row itself is removed.
			List<LoanCollateralLink> loanCollateralLinks = ((LoanCollateralLinkManager) EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class)).findAllLoanCollateralLinkForCollateral(collateral);
			getCrudManager().delete(loanCollateralLinks, executionContext);		

			// Documents are read while the collateral is still linked to them, because the query
			// joins through document.collaterals; after the unlink below this query would no
			// longer find them.
			List<Document> documents = getCollateralDocuments(collateral.getId());			
			collateral = crudManager.find(Collateral.class, collateral.getId());
			
			for (Document document: documents) {
				// A fresh lookup by id; a null result means the document no longer exists, and
				// such a document is never deleted here.
				Document doc = crudManager.find(Document.class, document.getId());

				// The unlink is made on the instance returned by the query, and the emptiness
				// checks below read that same instance.
				document.getCollaterals().remove(collateral);
				boolean internal = document.getBusinessEntityDescriptorId().contains("InternalDocument");
				// A document is deleted only when this collateral was its last owner: no other
				// collaterals, no assets, no insurance and, for internal documents, no insurance
				// links. Shared documents are kept and merely unlinked.
				if (document.getCollaterals().size() == 0 && document.getAssets().size() == 0 && document.getInsurance() == null &&
						(doc != null && (!internal || ((InternalDocument) document).getPrnInsuranceLinks().isEmpty()))) {

					// An ELNNV's internal document still refers to it and holds pledge containers;
					// both are cleared before the ELNNV is deleted.
					if (document instanceof ELNNV) {
						((ELNNV) document).getInternalDocument().getPrnRealEstatePledgeContainers().clear();
						((ELNNV) document).getInternalDocument().setElnnv(null);
					}

					crudManager.delete(document, executionContext);
				}
			}
			// The collateral goes last, once the links and orphaned documents that point at it are
			// gone.
			super.delete(collateral, executionContext);
      } catch (Exception e) {
          // Any failure is passed to DeleteUtil, which decides whether to rethrow it as a
          // validation error.
          DeleteUtil.throwValidationExceptionIfNeeded(e, schemaHelper);
      }
	}

	@Override
	public Collateral findCollateralEagerly(Long collateralId) {

		// The collection fetch joins multiply the result rows; "distinct" folds them back into one
		// collateral for the single-result call.
		Collateral collateralDetail = runJPQLQueryWithSingleResult("select distinct c " +
				"from Collateral c " +
				"left join fetch c.allocationCluster " +
				"left join fetch c.collateralProviders " +
				"left join fetch c.collateralAsset asset " +
				"left join fetch asset.collaterals " +
				"left join fetch asset.valuations " +
				"left join fetch asset.assetItems " +
				"left join fetch c.documents " +
				"left join fetch c.prnSecLoansContainer pslc " +
				"left join fetch pslc.sums " +
				"left join fetch pslc.items " +
				"where c.id = ?", Collateral.class, collateralId);
		return collateralDetail;

	}
    
    public Collateral findCollateralWitLoanSecContainerEagerly(Long collateralId) {
        Collateral collateral = runJPQLQueryWithSingleResult("select distinct c " +
                                                              "from Collateral c " +
                                                              "left join fetch c.prnSecLoansContainer pslc " +
                                                              "left join fetch pslc.items " +
                                                              "left join fetch pslc.sums " +
                                                              "where c.id = ?", Collateral.class, collateralId);
        return collateral;
    }

	@Override
	public long getConnectedCollateralsCount(CollateralAsset collateralAsset) {
		TypedQuery<Long> query = getEntityManager()
				.createQuery(
						"select count(c.id) from Collateral c where c.collateralAsset = :asset",
						Long.class);
		query.setParameter("asset", collateralAsset);
		// COUNT returns 0, not an empty result, when no collateral uses the asset.
		return query.getSingleResult();
	}	

    /**
     * A new entity (no id yet) gets a business collateralID: the next sequence value, passed
     * through LuhnAlgorithm.generate. Existing entities keep their id.
     */
    public Collateral save(Collateral collateral, MethodExecutionContext executionContext) {
        if (collateral.getId() == null) {
            collateral.setCollateralID(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_COLLATERAL_SEQ"))));
        }
        Collateral result = getCrudManager().save(collateral, executionContext, false, false);
        // The current modeling is copied from the input onto the returned instance, so callers see
        // it there as well.
        result.setCurrentModeling(collateral.getCurrentModeling());
        return result;
    }

	@Override
	public Collateral save(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext){	
		// The flag is unboxed here, so it must not be null. For a loan that is not syndicated, the
		// bank's share is set to 1, the whole amount.
		if(!collateral.getSyndicatedLoan()) {
			collateral.setSyndicateCSPercentage(BigDecimal.ONE);
		}
		
		if (collateral.getId() == null) {
			// The first save assigns the database id; the providers saved next refer to the
			// collateral, so they need that id.
			save(collateral, executionContext);
			collateral.setCollateralID(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_COLLATERAL_SEQ"))));
			saveBatch(collateral.getCollateralProviders(), executionContext);
	    }
		// Every collateral ends up with an allocation cluster; an empty one is created and saved
		// when none is present.
		if (collateral.getAllocationCluster() == null) {
			AllocationCluster cluster = super.save(new AllocationCluster(), executionContext);
            collateral.setAllocationCluster(cluster);
		}
		save(collateral, executionContext);
		return collateral;			
	}

	public Collateral initTypeSettings(Collateral collateral) {
		// The collateral, its asset and the asset's subtype settings are each reloaded by id and
		// wired together on the returned instance. A collateral without an asset comes back with
		// only the first lookup done.
		Collateral result = super.find(Collateral.class, collateral.getId());
		
		if (result.getCollateralAsset() != null) {
			CollateralAsset asset = super.find(CollateralAsset.class, result.getCollateralAsset().getId());
			result.setCollateralAsset(asset);
			
			if (asset.getCollateralTypeSettings() != null) {
				CollateralSubtypeSettings settings = super.find(CollateralSubtypeSettings.class, asset.getCollateralTypeSettings().getId());
				asset.setCollateralTypeSettings(settings);
			}
		}
		
		return result;
	}

	public Collateral find(Long collateralId) {
		Collateral entity = find(Collateral.class, collateralId);
		entity.setDocuments(new HashSet<Document>(getCollateralDocuments(collateralId)));
		return entity;
	}

	public Collateral findByIdEagerAllocationCluster(Long collateralId) {
		Collateral collateral = runJPQLQueryWithSingleResult(
				"select distinct c from Collateral c left join fetch c.allocationCluster where c.id = ?",
				Collateral.class, collateralId);	
		return collateral;
	}
	
	public Collateral findByIdEagerActualResult(Long collateralId) {
		Collateral collateral = runJPQLQueryWithSingleResult(
				"select distinct c from Collateral c left join fetch c.actualResult where c.id = ?",
				Collateral.class, collateralId);	
		return collateral;
	}

	@Override
	public Collateral findWithAsset(Collateral collateral, MethodExecutionContext executionContext) {
		return findWithAsset(collateral, executionContext, Boolean.FALSE, Boolean.FALSE);
	}

	public Collateral findWithAsset(Collateral collateral, MethodExecutionContext executionContext, Boolean elnnvDocuments, Boolean otherAgreements) {
		// Only the parts that are not yet initialized are fetched. When the asset is not loaded,
		// its type settings count as not loaded, so both joins are added.
		boolean collaterlAssetOk = Hibernate.isInitialized(collateral.getCollateralAsset());
		boolean collateralTypeSettingsOk = collaterlAssetOk ? Hibernate.isInitialized(collateral.getCollateralAsset().getCollateralTypeSettings()) : false;
		boolean documentsOk = Hibernate.isInitialized(collateral.getDocuments());
		boolean otherAgreementsOk = Hibernate.isInitialized(collateral.getOtherAgreements());
		
		// If everything is already loaded and no extras are requested, the same instance is
		// returned without any query.
		if(collaterlAssetOk && collateralTypeSettingsOk && documentsOk && !elnnvDocuments && !otherAgreements) {
			return collateral;			
		}

		Expression filter = new OperationExpression(
				new FieldExpression("id"),
				new ParameterExpression("collateralId"), 
				Operator.EQUAL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("collateralId", collateral.getId());

        List<hu.appello.webdp.model.filter.Join> joins = Lists.newArrayList();
		
		if(!collaterlAssetOk) {
			joins.add(new hu.appello.webdp.model.filter.Join("collateralAsset"));
		}
		if(!collateralTypeSettingsOk) {
			joins.add(new hu.appello.webdp.model.filter.Join("collateralAsset.collateralTypeSettings"));
		}
		if(!documentsOk) {
			joins.add(new hu.appello.webdp.model.filter.Join("documents"));
		}
		if(elnnvDocuments) {
			joins.add(new hu.appello.webdp.model.filter.Join("mainDocuments"));
		}
		if(otherAgreements) {
			joins.add(new hu.appello.webdp.model.filter.Join("otherAgreements"));
		}
		// Results are copied onto the instance that was passed in, not returned in its place. When
		// nothing matches the id, the collateral is returned unchanged.
		List<Collateral> collaterals = getCrudManager().findByExpression(Collateral.class, filter, null, params, joins, null, null, false);
		if (CollectionUtils.isNotEmpty(collaterals)) {
			if(!collaterlAssetOk || !collateralTypeSettingsOk) {				
				collateral.setCollateralAsset(collaterals.get(0).getCollateralAsset());
			}
			if(!documentsOk) {
				collateral.setDocuments(collaterals.get(0).getDocuments());
			}
			if(elnnvDocuments) {
				collateral.setMainDocuments(collaterals.get(0).getMainDocuments());
			}
			if(!otherAgreementsOk) {				
				collateral.setOtherAgreements(collaterals.get(0).getOtherAgreements());
			}
		}

		return collateral;
	}

	@Override
	public List<Document> getCollateralDocuments(Long collateralId) {
		String jpql2 = "select document from Document document inner join document.collaterals collateral " +
				"left join fetch document.ownerInDms " +
				"left join fetch document.internalDocument " +
				"left join fetch document.mainCollateral " +
				"left join fetch document.printingTemplateDefinition " +
				"left join fetch document.insurance " +
				"where collateral.id = ? order by document.createTime desc";
		List<Document> results = runJPQLQuery(jpql2, Document.class, collateralId);		
		List<Document> ret = new ArrayList<Document>(results.size());

		for (Document result : results) {
			// Each row is looked up again by id, so the list holds the instances from find(); the
			// newest-first order of the query is kept.
			Document document = find(Document.class, result.getId());
            ret.add(document);

            // touch lazy associations so they are loaded
            if (document.getOwnerInDms() != null) document.getOwnerInDms().getCluid();
            if (document.getInsurance() != null) document.getInsurance().getCreateTime();
            if (document.getPrintingTemplateDefinition() != null) document.getPrintingTemplateDefinition().getCreateTime();
            if (document instanceof InternalDocument) {
                InternalDocument iDoc = ((InternalDocument) document);
                // size() loads the collection; the loop then initializes each signature section it
                // contains.
                iDoc.getPrnSignatureSections().size(); //lazy initialization
                for (PrnSignature s : iDoc.getPrnSignatureSections()) {
                    s.getCreateTime();
                }
            }
		}

		return ret;
	}

	/**
	 * loads less fields than getCollateralDocuments-method
	 * useful for various lists
	 */
	public List<Document> getCollateralDocumentsForList(Long collateralId) {

		String jpql2 = "select document from Document document inner join document.collaterals collateral where collateral.id = ? order by document.createTime desc";
		return runJPQLQuery(jpql2, Document.class, collateralId);
	}

	private List<Document> getCollateralElnnvDocuments(Long collateralId) {
		String jpql2 = "select document from ELNNV document where mainCollateral.id = ? ";
		return runJPQLQuery(jpql2, Document.class, collateralId);
	}

	private List<Document> getCollateralMainDocuments(Long collateralId) {
		String jpql2 = "select document from " + Document.class.getSimpleName() + " document where mainCollateral.id = ? ";
		return runJPQLQuery(jpql2, Document.class, collateralId);
	}

	public List<Document> getCollateralDocumentsWithoutELNNV(Long collateralId) {

		List<Document> result = new ArrayList<Document>();

		// Three subtype queries are appended in a fixed order: internal, property certificate,
		// then external documents. Within each group no order is set. Internal documents also
		// fetch their ELNNV.
		String jpql1 = "select document from InternalDocument document left join fetch document.elnnv elnnv inner join document.collaterals collateral where collateral.id = ? ";
		List<InternalDocument> internaldocuments = runJPQLQuery(jpql1, InternalDocument.class, collateralId);
		if (CollectionUtils.isNotEmpty(internaldocuments)){
			result.addAll(internaldocuments);
		}

		String jpql2 = "select document from PropertyCertificateDocument document inner join document.collaterals collateral where collateral.id = ? ";
		List<PropertyCertificateDocument> pcdocuments = runJPQLQuery(jpql2, PropertyCertificateDocument.class, collateralId);
		if (CollectionUtils.isNotEmpty(pcdocuments)) {
			result.addAll(pcdocuments);
		}

		String jpql3 = "select document from ExternalDocument document inner join document.collaterals collateral where collateral.id = ? ";
		List<ExternalDocument> externalDocuments = runJPQLQuery(jpql3, ExternalDocument.class, collateralId);
		if (CollectionUtils.isNotEmpty(externalDocuments)) {
			result.addAll(externalDocuments);
		}

		return result;
	}

	private List<Document> getAllCollateralELNNVDocuments(Long collateralId) {
		// Although written as a left join, the condition on collateral.id keeps only ELNNVs
		// actually linked to this collateral.
		String jpql2 = "select document from ELNNV document left join document.collaterals collateral where collateral.id = ?";
		return runJPQLQuery(jpql2, Document.class, collateralId);
	}

	public Collateral findWithDocuments(Long collateralId) {
		Collateral entity = find(Collateral.class, collateralId);
		// The two lists are merged in a set, so a document returned by both queries appears only
		// once.
		Set<Document> collateralDocuments = new HashSet<Document>(getCollateralDocumentsWithoutELNNV(collateralId));
		Set<Document> elnnvDocuments = new HashSet<Document>(getAllCollateralELNNVDocuments(collateralId));

		if(CollectionUtils.isNotEmpty(elnnvDocuments)) {
			collateralDocuments.addAll(elnnvDocuments);
		}

		entity.setDocuments(collateralDocuments);
		// Main documents are all documents whose mainCollateral is this collateral, whether or not
		// they are also in its documents set.
		entity.setMainDocuments(new HashSet<Document>(getCollateralMainDocuments(collateralId)));
		return entity;
	}

	@Override
	public Collateral fetchDocuments(Collateral entity) {

		// Same merge as findWithDocuments, but it fills the instance passed in instead of loading
		// the collateral first.
		Set<Document> collateralDocuments = new HashSet<Document>(getCollateralDocumentsWithoutELNNV(entity.getId()));
		Set<Document> elnnvDocuments = new HashSet<Document>(getAllCollateralELNNVDocuments(entity.getId()));

		if(CollectionUtils.isNotEmpty(elnnvDocuments)) {
			collateralDocuments.addAll(elnnvDocuments);
		}

		entity.setDocuments(collateralDocuments);
		entity.setMainDocuments(new HashSet<Document>(getCollateralMainDocuments(entity.getId())));
		return entity;
	}



	@Override
	public List<CollateralProvider> getCollateralProvidersByCollateral(Long collateralId) {
		String jpql = "select provider from CollateralProvider provider inner join provider.collateral collateral where collateral.id = ?";
		
		Object result = runJPQLQuery(jpql, collateralId);
		// The query result is cast unchecked to a provider list; null is passed on to the caller.
		if (result != null) {
			List<CollateralProvider> providers = (List<CollateralProvider>)result;
			return providers;
		}
		return null;
	}
	
	public List<Document> getPCDocuments(Long collateralAssetId) {
		// The id passed in is matched against the functional unit of the document's property
		// certificate.
		String jpql2 = "select document from PropertyCertificateDocument document left join document.propertyCertificate pc left join pc.functionalUnit fu " +
                       "left join fetch document.ownerInDms where fu.id = ? order by document.createTime desc ";
		Object result = runJPQLQuery(jpql2, collateralAssetId);
		if (result != null) {
			List<Document> documents = (List<Document>)result;
			return documents;
		}
		return null;
	}
	
	public List<Document> getInsuranceDocuments(Long collateralAssetId) {
		// Documents are reached through the asset's insurances, so documents attached directly to
		// the asset are not included; getAssetDocuments covers those.
		String jpql2 = "select document from CollateralAsset asset inner join asset.insurances insurance inner join insurance.documents document left join fetch document.ownerInDms " +
                       "left join fetch document.mainCollateral where asset.id = ? order by document.createTime desc";
		Object result = runJPQLQuery(jpql2, collateralAssetId);
		if (result != null) {
			List<Document> documents = (List<Document>)result;
			return documents;
		}
		return null;
	}
	
	public List<Document> getAssetDocuments(Long collateralAssetId) {
	      return runJPQLQuery("select doc from Document doc left join fetch doc.mainCollateral join doc.assets asset where asset.id = ?", Document.class, collateralAssetId);
	}   

}
