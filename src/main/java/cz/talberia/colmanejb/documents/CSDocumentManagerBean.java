/*
 * Manages collateral-related documents from choosing which document types can be offered, through
 * saving the printout data behind internal documents, to generating, uploading, finalizing and
 * refreshing document content and metadata. Named rules run through the rule executor decide
 * document types, properties, MIME types and template codes. A document service and a record
 * service store the content and supply metadata; which one is used depends on the document's
 * repository, duid, document id and the owner's client category. Lazy Hibernate associations are
 * checked with Hibernate.isInitialized and reloaded through JPQL fetch joins when needed. Several
 * methods swap in a temporary thread-local execution context for a call and reset it afterwards.
 */
package cz.talberia.colmanejb.documents;

import com.google.common.collect.Lists;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.DocumentServiceData;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingAttributeDescriptor;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFutureOwnerContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnInsuranceObjectContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateContractsContainer;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import cz.talberia.colman.model.partner.Supplier;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Fault;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.FullDocumentMetadata;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.GetDocumentResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetComponentRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetComponentResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetRecordResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.MinimalRecordComponent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Record;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordComponentId;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Url;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Urls;
import cz.talberia.colman_sprn0001.services.printingservice.GenerateDocumentResponse;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.CSDocumentUtils;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.DocumentServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.DocxManagmentServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.DynamicCaseServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PrintingServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.RecordServiceWrapper;
import cz.talberia.colmanejb.util.CSCollateralUtils;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.integration.CSValidationException;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean. Each pooled instance gets its own service wrappers in init, so no call
 * state is kept between invocations beyond those wrapper objects and the injected managers.
 */
@Stateless
public class CSDocumentManagerBean extends AbstractManager implements CSDocumentManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CSDocumentManagerBean.class.getName());

	/**
	 * Printing template codes for which generateDocument works out copiesOfContract before
	 * printing. For any other template code the copy count on the document is left as it was.
	 */
	private static final List<String> CONTRACT_COPIES_TEMPLATES = Arrays.asList("CHYP0008", "CHYP0015");

	/**
	 * Container-injected managers. The rule executor, partner, sequence, system property,
	 * description, code table map, collateral, notification and activation-settings managers are
	 * all reached through these fields; a few helpers fetch their own instances through EJBHelper
	 * instead.
	 */
	@EJB
	private RuleExecutor ruleExecutor;
	@EJB
	private PartnerManager partnerManager;
	@EJB
	private CSSequenceManager sequenceManager;
	@EJB
	private SystemPropertyManager systemPropertyManager;
	@EJB
	private DescriptionManager descriptionManager;
	@EJB
	private CodeTableMapManager codeTableMapManager;
	@EJB
	private CollateralManager collateralManager;
	@EJB
	private CSNotificationManager notificationManager;
	@EJB
	private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;

	/**
	 * The service wrappers are not injected. They are plain objects built in init and used by the
	 * upload, content, metadata, printing and finalize paths below.
	 */
	private DocumentServiceWrapper documentServiceWrapper;
	private RecordServiceWrapper recordServiceWrapper;
	private PrintingServiceWrapper printingServiceWrapper;
	private DocxManagmentServiceWrapper docxManagmentServiceWrapper;

	/**
	 * Runs after dependency injection and before any business method, so the four wrapper fields
	 * are never null while the bean serves calls.
	 */
	@PostConstruct
	public void init() {
		documentServiceWrapper = new DocumentServiceWrapper();
		recordServiceWrapper = new RecordServiceWrapper();
		printingServiceWrapper = new PrintingServiceWrapper();
		docxManagmentServiceWrapper = new DocxManagmentServiceWrapper();
	}

	/**
	 * Convenience overload that filters document types for the "Generation" operation.
	 */
	public List<Document> getDocumentTypes(Document document, User webdpUser, MethodExecutionContext executionContext) {
		return getDocumentTypes(document, webdpUser, "Generation", executionContext);
	}

	/**
	 * Reloads the document with its collaterals and owner, refreshes the owner's client data, and
	 * runs the client category rule. It then fires GenericDocumentTypeFilterRule and keeps only
	 * the returned types whose prepared-by actors, client category and collateral state all match
	 * the document's values. Returns an empty list when there is no owner, and null when the rule
	 * leaves the type list null.
	 */
	@Override
	public List<Document> getDocumentTypes(Document document, User webdpUser, String documentOperation,
			MethodExecutionContext executionContext) {
		// From here on the method works with the instance returned by fetchCollateralsAndOwner,
		// which can be a freshly queried entity rather than the caller's object. The category and
		// filter changes below land on that instance.
		document = fetchCollateralsAndOwner(document);
		if (document.getOwnerInDms() == null) {
			return new ArrayList<>();
		}

		// Swaps a Hibernate proxy for its real Partner. Later code then reads fields and passes
		// the owner on as the actual entity.
		if (document.getOwnerInDms() instanceof HibernateProxy) {
			document.setOwnerInDms((Partner) ((HibernateProxy) document.getOwnerInDms()).getHibernateLazyInitializer()
					.getImplementation());
		}

		Partner partner = document.getOwnerInDms();

		if (partner != null) {
			// Keeps the current context, installs a new CSMethodExecutionContext with the same
			// user id and a false flag only for loadOutdatedClientData, and puts the original back
			// in the finally block. If a CSValidationException is thrown, the partner read before
			// the call stays in use.
			MethodExecutionContext initialContext = MethodExecutionContextTreadLocal.get();
			try {
				MethodExecutionContext ctx = new CSMethodExecutionContext(
						MethodExecutionContextTreadLocal.get().getUserId(), false);
				MethodExecutionContextTreadLocal.set(ctx);
				partner = partnerManager.loadOutdatedClientData(partner, ctx);
			} catch (CSValidationException e) {

			} finally {
				MethodExecutionContextTreadLocal.set(initialContext);
			}
		}

		// Save client category
		document.setOwnerInDms(partner);
		// Categories already set on the document are stored before the client category rule runs.
		// They are written back after the rule, so caller-supplied values override the rule's. For
		// example, a preset servicing category survives even if the rule computes another one; a
		// null preset lets the rule's value stand.
		String savedClientCategory = document.getClientCategory();
		String savedServicingCategory = document.getServicingCategory();

		// A null user is passed to the rule as a null user id.
		document.setOwnerInDms(partnerManager.fireClientCategoryRule(document.getOwnerInDms(),
				(webdpUser != null ? webdpUser.getId() : null)));

		document.setClientCategory(document.getOwnerInDms().getClientCategory());
		document.setServicingCategory(document.getOwnerInDms().getServicingCategory());

		// Restore client category
		if (savedClientCategory != null) {
			document.setClientCategory(savedClientCategory);
		}
		if (savedServicingCategory != null) {
			document.setServicingCategory(savedServicingCategory);
		}
		LOGGER.debug("Client category: " + document.getClientCategory());
		LOGGER.debug("Servicing category: " + document.getServicingCategory());
		LOGGER.debug("Prepared by: " + document.getPreparedByActors());
		LOGGER.debug("Collateral state: " + document.getCollateralState());

		// The operation is stored on the document before the filter rule fires, so the rule can
		// see it.
		document.setDocumentOperation(documentOperation);

		// Defaults the domain only when none is set: agreement documents get "partner", documents
		// without insurance get "collateral", and all others get "insurance".
		if (document.getDomain() == null) {
			if (document instanceof AgreementDocument) {
				document.setDomain("partner");
			} else if (document.getInsurance() == null) {
				document.setDomain("collateral");
			} else {
				document.setDomain("insurance");
			}
		}

		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory
				.createRuleFiringContext(executionContext);
		// The filter rule returns the document with its candidate document types attached. That
		// list is then narrowed below.
		document = ruleExecutor.fireRule("GenericDocumentTypeFilterRule", document,
				ruleFiringContext);
		List<Document> returnedDocumentTypes = document.getDocumentTypes();
		// The narrowed list is a new list, so the rule's list object is not modified while it is
		// being iterated.
		if (returnedDocumentTypes != null) { // if rule returns null then no
												// need to filter out anything
			List<Document> filteredDocumentTypes = new ArrayList<>(); // assign
																		// new
																		// list,
																		// so
																		// input
																		// and
																		// filtered
																		// types
																		// are
																		// distinct
																		// lists
			LOGGER.debug("Documents types returned: " + returnedDocumentTypes.size() + " Following added to doc types:");
			// A type is kept only if all three matchFilter checks pass. For example, with document
			// client category "retail" and type criteria "CORP,RETAIL", the category check passes
			// on the upper-case variant.
			for (Document docType : returnedDocumentTypes) {
				if (matchesFilter(document.getPreparedByActors(), docType.getPreparedByActors())
						&& matchesFilter(document.getClientCategory(), docType.getClientCategory())
						&& matchesFilter(document.getCollateralState(), docType.getCollateralState())) {
					filteredDocumentTypes.add(docType);
					LOGGER.debug(ReflectionToStringBuilder.toString(docType));
				}
			}

			document.setDocumentTypes(filteredDocumentTypes);
		}
		// Returns the filtered list, or the rule's null when no filtering happened.
		return document.getDocumentTypes();
	}

	/**
	 * Normalizes a filter string for comparison. Null becomes "", and all spaces and double quotes
	 * are removed, so ` "A, B" ` becomes `A,B`.
	 */
	private String cleanupFilterString(final String s) {
		if (s == null)
			return "";
		String result = s.trim();
		result = result.replaceAll(" ", "");
		result = result.replaceAll("\"", "");
		return result;
	}

	/*
	 * Iterate through possible values in returnedCriteria and check if at least
	 * one of them is in the filterBy string. returnedCriteria may contain
	 * character ',' to indicate multiple values format: value1,value2,...
	 */
	private boolean matchesFilter(String filterBy, String returnedCriteria) {
		// Criteria that are absent or empty accept every document. A null filter value also
		// accepts, while an empty filter value rejects. These checks run before cleanup, so a
		// filter made only of spaces is not treated as empty here.
		if (returnedCriteria == null || "".equals(returnedCriteria)) {
			return true; // if no criteria is specified, then document is
							// accepted
		}
		if (filterBy == null)
			return true;
		if ("".equals(filterBy))
			return false;

		// After cleanup both sides are split on commas and each filter value is compared as given,
		// upper-cased and lower-cased. Criteria entries are not case-normalized, so filter
		// "retail" matches criteria "RETAIL" or "retail" but not "Retail".
		filterBy = cleanupFilterString(filterBy);
		returnedCriteria = cleanupFilterString(returnedCriteria);

		List<String> filterByList = Arrays.asList(filterBy.split(","));
		List<String> returnedCriteriaList = Arrays.asList(returnedCriteria.split(","));

		for (String filter : filterByList) {
			if (returnedCriteriaList.contains(filter) || returnedCriteriaList.contains(filter.toUpperCase())
					|| returnedCriteriaList.contains(filter.toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reloads the document with its collaterals and owner fetched when they are
	 * not initialized yet.
	 *
	 * @param document
	 */
	private Document fetchCollateralsAndOwner(final Document document) {
		// A reload happens when a persisted document's collaterals are null or not loaded, or when
		// its owner is not loaded. Otherwise the same instance is returned untouched.
		if ((document.getId() != null && (document.getCollaterals() == null || !Hibernate.isInitialized(document.getCollaterals())) || !Hibernate.isInitialized(document.getOwnerInDms()))) {
			// DISTINCT stops the collection fetch join from returning the document once per
			// collateral row.
			return runJPQLQueryWithSingleResult("select distinct doc from Document doc left join fetch doc.collaterals coll left join fetch doc.ownerInDms owner where doc.id = ?",
					Document.class, new Object[]{document.getId()});
		}
		return document;
	}

	/**
	 * Loads the printout secured-loans container that the given loan role points at, using the
	 * role as a positional parameter.
	 */
	public PrnSecuredLoansContainer getPrnSecuredLoansContainerByRole(PartnerLoanRole role) {
		String jpql = " select role.container from " + PartnerLoanRole.class.getSimpleName()
				+ " role where role = ? ";
		PrnSecuredLoansContainer container = runJPQLQueryWithSingleResult(jpql, new Object[]{role});
		return container;
	}

	/**
	 * Retrieve all {@link PartnerLoanRole} objects that point at the given
	 * {@link PrnSecuredLoansContainer}.
	 *
	 * @param container
	 * @return
	 */
	public List<PartnerLoanRole> getPartnerLoanRolesForContainer(PrnSecuredLoansContainer container) {
		// The partner is fetch-joined, so callers can read each role's partner without further
		// lazy loading.
		String jpql = " select role from PartnerLoanRole role left join fetch role.partner where role.container = ? ";
		List<PartnerLoanRole> roles = runJPQLQuery(jpql, PartnerLoanRole.class, new Object[]{container});
		return roles;
	}

	/**
	 * Copies the reloaded collaterals and owner onto the caller's own instance. That matters when
	 * fetchCollateralsAndOwner returns a different object; the caller's document then carries the
	 * loaded associations into the service wrapper calls.
	 */
	private void setCollateralsAndOwner(Document document) {
		Document tempDocument = fetchCollateralsAndOwner(document);
		document.setCollaterals(tempDocument.getCollaterals());
		document.setOwnerInDms(tempDocument.getOwnerInDms());
	}

	@Override
	public Document fetchDocumentOwnerInDms(Document document) {
		if (document.getId() != null) {
			if (!Hibernate.isInitialized(document.getOwnerInDms())) {
				Partner ownerInDms = runJPQLQueryWithSingleResult(
						"SELECT DISTINCT p FROM Document doc JOIN doc.ownerInDms p " + "WHERE doc.id = ?",
						Partner.class, document.getId());
				document.setOwnerInDms(ownerInDms);
			}
		}
		return document;
	}

	public Document getDocumentWithProperties(Document document, User webdpUser,
			MethodExecutionContext executionContext) {

		// The user must be non-null because its language code is read before the rule fires.
		String languageCode = webdpUser.getLanguageCode();

		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory
				.createRuleFiringContext(executionContext);

		// Returns the document produced by GenericDocumentPropertiesRule, which can be a different
		// instance from the argument.
		document = ruleExecutor.fireRule("GenericDocumentPropertiesRule", document, ruleFiringContext);

		return document;
	}

	/**
	 * Applies the properties rule and then resolves and saves the printing template definition for
	 * the passed instance, which is also what it returns.
	 */
	public Document getDocumentWithPropertiesAndSave(Document document, User webdpUser,
			MethodExecutionContext executionContext) {
		getDocumentWithProperties(document, webdpUser, executionContext);
		setPrintingTemplateDefinition(document);
		return document;
	}

	/**
	 * Runs the steps in a fixed order: properties rule, template definition lookup and save, MIME
	 * type rule, template code rule. Each rule gets a freshly created firing context. The document
	 * is then saved and flushed before the code is returned.
	 */
	@Override
	public String getPrintingTemplateCode(Document document, User webdpUser, MethodExecutionContext executionContext) {

		String languageCode = webdpUser.getLanguageCode();
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory
				.createRuleFiringContext(executionContext);
		document = ruleExecutor.fireRule("GenericDocumentPropertiesRule", document, ruleFiringContext);
		setPrintingTemplateDefinition(document);

		ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
		document = ruleExecutor.fireRule("FileMimeTypeRule", document, ruleFiringContext);

		ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
		String templateCode = ruleExecutor.fireRule("PrintingTemplateCode", document, ruleFiringContext);
		save(document, MethodExecutionContextTreadLocal.get());
		// Flushing writes the saved document and template definition to the database within this
		// call rather than at transaction end.
		getEntityManager().flush();
		return templateCode;
	}

	@Override
	public Document saveBusiness(Document entity, MethodExecutionContext executionContext) {
		// A new internal document is handled by internalDocumentInsert, which saves the chosen
		// document types rather than the entity itself and returns early. An existing one first
		// stamps its containers with the generation time, then saves its printout children,
		// flushes, and recalculates its description before the final save.
		if (entity instanceof InternalDocument) {
			if (entity.getId() == null) {
				return internalDocumentInsert(entity);
			}
			setLastGenerationDateForContainers(entity);
			internalDocumentGenerate((InternalDocument) entity);
			getEntityManager().flush();
			descriptionManager.calculateDescription((InternalDocument) entity);
		} else if (entity instanceof ExternalDocument) {
			// For a new external document that references an insurance by id, the reference is
			// replaced with the managed Insurance found by that id before saving.
			if (entity.getId() == null && entity.getInsurance() != null && entity.getInsurance().getId() != null) {
				entity.setInsurance(getEntityManager().find(Insurance.class, entity.getInsurance().getId()));
			}
		}

		return save(entity, executionContext);
	}

	/**
	 * Marks <b>now</b> as the date of the <b>last generation</b> for all
	 * containers associated with this {@link InternalDocument}, descending down
	 * from the <tt>mainCollateral</tt> of the <code>document</code>.
	 * @param document
	 */
	private void setLastGenerationDateForContainers(Document document) {
		// The list can hold null entries because getCollateralLevelComponents adds container
		// getters' results as they are. All non-null containers get one shared timestamp.
		List<AbstractCollateralContainer> containers = getCollateralLevelComponents(document);
		if (containers == null)
			return;
		Date now = new Date();
		for (AbstractCollateralContainer container : containers) {
			if (container == null)
				continue;
			container.setLastTime(now);
		}
	}

	@Override
	public <T extends Document> T save(T document, MethodExecutionContext executionContext) {
		// A new document (null id) always starts in state "CREATED" with no printing template
		// definition. A definition resolved on an unsaved document is therefore not persisted by
		// this call.
		boolean insert = document.getId() == null;
		if (insert) {
			document.setState("CREATED");
			document.setPrintingTemplateDefinition(null);
		}

		super.save(document, executionContext);
		return document;
	}

	@Override
	public void delete(Document document, MethodExecutionContext executionContext) {
		boolean documentExists = document.getId() != null;
		if (documentExists) {
			// The confirmation flag is read from the passed instance before it is replaced by the
			// entity loaded by id.
			boolean isDmsDeleteConfirm = document.isDmsDeleteConfirm();
			document = find(Document.class, document.getId());

			if (isDmsDeleteConfirm) {
				try {
					// A document service Fault is turned into a ValidationException with message
					// key "cscollateral/deleteDocumentError", so the local delete below does not
					// run.
					documentServiceWrapper.deleteDocument(document);
				} catch (Fault e) {
					throw new ValidationException(null, null, "cscollateral/deleteDocumentError");
				}
			}
			// The document is removed from each linked asset's document set and each asset is
			// saved before the document itself is deleted.
			if (CollectionUtils.isNotEmpty(document.getAssets())) {
				for (CollateralAsset asset : document.getAssets()) {
					asset.getDocuments().remove(document);
					save(asset, executionContext);
				}
			}
			super.delete(document, executionContext);
		}
	}

	/**
	 * The entity carries the chosen types in getDocumentTypes, and each type is saved as its own
	 * document. Each one gets the managed insurance found by the entity's insurance id and, when
	 * both are internal documents, the entity's insurance links. The first saved document is
	 * returned. If the list is null or empty, the unsaved entity is returned instead.
	 */
	private Document internalDocumentInsert(Document entity) {
		Document result = null;
		if (CollectionUtils.isNotEmpty(entity.getDocumentTypes())) {
			for (Document document : entity.getDocumentTypes()) {
				if (entity.getInsurance() != null) {
					Insurance insurance = find(Insurance.class, entity.getInsurance().getId());
					document.setInsurance(insurance);
				}

				if (entity instanceof InternalDocument && document instanceof InternalDocument) {
					for (Insurance link : ((InternalDocument) entity).getPrnInsuranceLinks()) {
						((InternalDocument) document).getPrnInsuranceLinks().add(link);
					}
				}
				Document savedDocument = save(document, MethodExecutionContextTreadLocal.get());
				document.setId(savedDocument.getId());

				if (savedDocument instanceof InternalDocument) {
					// Pledge containers of each saved internal document are saved in one batch
					// with the thread-local context.
					saveBatch(((InternalDocument) savedDocument).getPrnRealEstatePledgeContainers(),
							MethodExecutionContextTreadLocal.get());
				}

				if (result == null) {
					result = savedDocument;
				}
			}
		}
		if (result == null) {
			result = entity;
		}

		return result;
	}

	/**
	 * Persists the editable printout data of an existing internal document. Each child collection
	 * is handled in two passes: non-deleted items are saved, then items flagged deleted are
	 * deleted if persisted and removed through the iterator. Removing through the iterator avoids
	 * a ConcurrentModificationException. Collections that are not loaded are skipped, so they are
	 * not lazily fetched here.
	 */
	public void internalDocumentGenerate(InternalDocument entity) {
		MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
		if (Hibernate.isInitialized(entity.getPrnSignatureSections())) {
			for (PrnSignature signature : entity.getPrnSignatureSections()) {
				if (signature.getDeleted() != null && signature.getDeleted()) {
					continue;
				}
				save(signature, executionContext);
			}

			// Iterate through deleted signatures
			Iterator<PrnSignature> itSignatures = entity.getPrnSignatureSections().iterator();
			while (itSignatures.hasNext()) {
				PrnSignature signature = itSignatures.next();
				if (signature.getDeleted() != null && signature.getDeleted()) {
					if (signature.getId() != null) {
						delete(signature, executionContext);
					}

					// A deleted signature is also dropped from its partner role's signature set
					// when both the role and the set are loaded. The role then no longer
					// references it.
					PartnerRole partnerRole = signature.getPartnerRole();
					if (Hibernate.isInitialized(partnerRole)) {
						Set<PrnSignature> signatureSections = partnerRole.getPrnSignatureSections();
						if (Hibernate.isInitialized(signatureSections)) {
							signatureSections.remove(signature);
						}
					}

					itSignatures.remove();
				}
			}
		}

		if (Hibernate.isInitialized(entity.getCollaterals())) {
			for (Collateral collateral : entity.getCollaterals()) {
				// Each loaded collateral is saved together with its printout containers by
				// saveCollateral.
				saveCollateral(collateral, executionContext);
			}
		}

		if (entity.getInsurance() != null && entity.getInsurance().getCoOwners() != null
				&& Hibernate.isInitialized(entity.getInsurance().getCoOwners())) {
			// Iterates over a copy of the co-owner set, so saving an item cannot disturb the loop
			// over the live collection.
			for (CoOwner coOwner : new ArrayList<>(entity.getInsurance().getCoOwners())) {
				if (coOwner.getDeleted() != null && coOwner.getDeleted()) {
					continue;
				}
				save(coOwner, executionContext);
			}

			// Iterate through deleted coOwners
			Iterator<CoOwner> itCoOwners = entity.getInsurance().getCoOwners().iterator();
			while (itCoOwners.hasNext()) {
				CoOwner coOwner = itCoOwners.next();
				if (coOwner.getDeleted() != null && coOwner.getDeleted()) {
					if (coOwner.getId() != null) {
						delete(coOwner, executionContext);
						// Only persisted co-owners are deleted and unlinked from the insurance.
						// Every flagged co-owner is removed from the set.
						coOwner.setInsurance(null);
					}
					itCoOwners.remove();
				}
			}
		}

		// A co-insurer flagged deleted is deleted, cleared from the insurance, and the insurance
		// is saved without it.
		if (entity.getInsurance() != null && entity.getInsurance().getCoInsurer() != null
				&& entity.getInsurance().getCoInsurer().isDeleted() != null
				&& entity.getInsurance().getCoInsurer().isDeleted()) {
			delete(entity.getInsurance().getCoInsurer(), executionContext);
			entity.getInsurance().setCoInsurer(null);
			save(entity.getInsurance(), executionContext);
		}

		if (entity.getPrnRealEstatePledgeContainers() != null
				&& Hibernate.isInitialized(entity.getPrnRealEstatePledgeContainers())) {
			for (PrnRealEstatePledgeContainer container : entity.getPrnRealEstatePledgeContainers()) {
				if (container.getDeleted() != null && container.getDeleted()) {
					continue;
				}
				save(container, executionContext);

				// Deleted, persisted share containers are first collected into a separate list and
				// removed afterwards, so the set being iterated is not changed during iteration.
				// Each one is removed, the parent is saved, and only then is the share deleted.
				List<PrnRealEstatePledgeShareContainer> shareContainersToRemove = new ArrayList<>();
				for (PrnRealEstatePledgeShareContainer shareContainer : container
						.getPrnRealEstatePledgeShareContainers()) {
					if (Boolean.TRUE.equals(shareContainer.getDeleted()) && shareContainer.getId() != null) {
						shareContainersToRemove.add(shareContainer);
					}
				}
				for (PrnRealEstatePledgeShareContainer shareContainer : shareContainersToRemove) {
					container.getPrnRealEstatePledgeShareContainers().remove(shareContainer);
					save(container, executionContext);
					delete(shareContainer, executionContext);
				}

				List<PrnRealEstateAdditionalDescContainer> descContainersToRemove = new ArrayList<>();
				for (PrnRealEstateAdditionalDescContainer descContainer : container
						.getPrnRealEstateAdditionalDescContainers()) {
					if (Boolean.TRUE.equals(descContainer.getDeleted()) && descContainer.getId() != null) {
						descContainersToRemove.add(descContainer);
					}
				}
				for (PrnRealEstateAdditionalDescContainer descContainer : descContainersToRemove) {
					container.getPrnRealEstateAdditionalDescContainers().remove(descContainer);
					delete(descContainer, executionContext);
				}
			}

			// Iterate through deleted containers
			Iterator<PrnRealEstatePledgeContainer> itContainers = entity.getPrnRealEstatePledgeContainers()
					.iterator();
			// This pass removes every container, deleted or not, from the container sets of its
			// linked pledgers. It then deletes flagged containers, deleting their share containers
			// first.
			while (itContainers.hasNext()) {
				PrnRealEstatePledgeContainer container = itContainers.next();
				for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
					pledger.getContainers().remove(container);
				}
				if (container.getDeleted() != null && container.getDeleted()) {
					// Unsaved flagged containers skip the database deletes but are still removed
					// from the document's set by the iterator.
					if (container.getId() != null) {
						for (PrnRealEstatePledgeShareContainer shareContainer : container
								.getPrnRealEstatePledgeShareContainers()) {
							shareContainer.setPrnRealEstatePledgeContainer(null);
							delete(shareContainer, executionContext);
						}
						delete(container, executionContext);
						container.setDocument(null);
					}
					itContainers.remove();
				}
			}
		}

		Insurance insurance = entity.getInsurance();
		// The insurance object container and its insurance are saved only when both are loaded.
		if (insurance != null && Hibernate.isInitialized(insurance)) {
			PrnInsuranceObjectContainer container = insurance.getPrnInsuranceObjectContainer();
			if (container != null && Hibernate.isInitialized(container)) {
				save(container, executionContext);
				save(insurance, executionContext);
			}
		}

		if (entity.getPrnFutureOwnerContainer() != null
				&& Hibernate.isInitialized(entity.getPrnFutureOwnerContainer())) {

			if (entity.getPrnFutureOwnerContainer().getFutureOwners() != null
					&& Hibernate.isInitialized(entity.getPrnFutureOwnerContainer().getFutureOwners())) {
				// Future owners flagged deleted are removed from the container's list, unlinked
				// from the container and deleted. The container is then saved with the remaining
				// owners.
				PrnFutureOwnerContainer container = entity.getPrnFutureOwnerContainer();
				// Iterate through deleted future owners
				Iterator<FutureOwner> iterator = container.getFutureOwners().iterator();
				while (iterator.hasNext()) {
					FutureOwner futureOwner = iterator.next();
					if (Boolean.TRUE.equals(futureOwner.isDeleted())) {
						iterator.remove();
						futureOwner.setFutureOwnerContainer(null);
						delete(futureOwner, executionContext);
					}
				}
				save(container, executionContext);
			}
		}
	}

	/**
	 * Saves each loaded printout container of a collateral and, where present, its child items,
	 * and saves the collateral last. In these second passes an item is removed from its collection
	 * only when it is both flagged deleted and persisted. Flagged items without an id stay in the
	 * collection.
	 */
	private void saveCollateral(Collateral collateral, MethodExecutionContext executionContext) {
		if (collateral == null) {
			return;
		}
		if (collateral.getPrnSecLoansContainer() != null
				&& Hibernate.isInitialized(collateral.getPrnSecLoansContainer())) {
			save(collateral.getPrnSecLoansContainer(), executionContext);

			if (Hibernate.isInitialized(collateral.getPrnSecLoansContainer().getSums())) {
				for (PrnSecuredLoanSum sums : collateral.getPrnSecLoansContainer().getSums()) {
					if (sums.getDeleted() != null && sums.getDeleted()) {
						continue;
					}
					save(sums, executionContext);
				}
				// Iterate through deleted sums
				Iterator<PrnSecuredLoanSum> itSums = collateral.getPrnSecLoansContainer().getSums().iterator();
				while (itSums.hasNext()) {
					PrnSecuredLoanSum sums = itSums.next();
					if ((sums.getDeleted() != null && sums.getDeleted()) && sums.getId() != null) {
						delete(sums, executionContext);
						itSums.remove();
					}
				}
			}

			if (Hibernate.isInitialized(collateral.getPrnSecLoansContainer().getItems())) {
				for (PrnSecuredLoanItem item : collateral.getPrnSecLoansContainer().getItems()) {
					if (item.getDeleted() != null && item.getDeleted()) {
						continue;
					}
					save(item, executionContext);
				}
				// Iterate through deleted items
				Iterator<PrnSecuredLoanItem> itItems = collateral.getPrnSecLoansContainer().getItems().iterator();
				while (itItems.hasNext()) {
					PrnSecuredLoanItem item = itItems.next();
					if ((item.getDeleted() != null && item.getDeleted()) && item.getId() != null) {
						delete(item, executionContext);
						itItems.remove();
					}
				}
			}
		}
		if (collateral.getPrnRecPAgContainer() != null && Hibernate.isInitialized(collateral.getPrnRecPAgContainer())) {
			save(collateral.getPrnRecPAgContainer(), executionContext);
			// The subdebtor collection is iterated without an initialization check, so a lazy
			// collection is loaded at this point.
			for (RecievableSubdebtor subdebtor : collateral.getPrnRecPAgContainer().getSubdebtors()) {
				if (subdebtor.getDeleted() != null && subdebtor.getDeleted()) {
					continue;
				}
				save(subdebtor, executionContext);
			}
			// Iterate through deleted subdebtors
			Iterator<RecievableSubdebtor> itSubdebtors = collateral.getPrnRecPAgContainer().getSubdebtors().iterator();
			while (itSubdebtors.hasNext()) {
				RecievableSubdebtor subdebtor = itSubdebtors.next();
				if ((subdebtor.getDeleted() != null && subdebtor.getDeleted()) && subdebtor.getId() != null) {
					delete(subdebtor, executionContext);
					itSubdebtors.remove();
				}
			}
		}

		if (collateral.getPrnBondDetailsContainer() != null
				&& Hibernate.isInitialized(collateral.getPrnBondDetailsContainer())) {
			save(collateral.getPrnBondDetailsContainer(), executionContext);
		}

		if (collateral.getPrnCorpCompSharePledgeAgrmContainer() != null
				&& Hibernate.isInitialized(collateral.getPrnCorpCompSharePledgeAgrmContainer())) {
			save(collateral.getPrnCorpCompSharePledgeAgrmContainer(), executionContext);
		}

		// save container
		if (collateral.getPrnCorpMovablePledgeAgrContainer() != null
				&& Hibernate.isInitialized(collateral.getPrnCorpMovablePledgeAgrContainer())) {
			save(collateral.getPrnCorpMovablePledgeAgrContainer(), executionContext);
			// The suppliers stored for the container are queried after the container is saved. All
			// of them except the one the container currently references are deleted. For example,
			// stored S1 and S2 with S2 referenced leaves S2 and deletes S1; the current supplier
			// is then saved.
			List<Supplier> oldSuppliers = runJPQLQuery("SELECT s FROM Supplier s WHERE s.container=?", Supplier.class,
					new Object[]{collateral.getPrnCorpMovablePledgeAgrContainer()});
			// delete suppliers no longer referenced
			for (Supplier oldSupplier : oldSuppliers) {
				if (collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier() != null
						&& collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier().equals(oldSupplier)) {
					continue;
				}
				delete(oldSupplier, executionContext);
			}
			// save new supplier
			if (collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier() != null) {
				save(collateral.getPrnCorpMovablePledgeAgrContainer().getSupplier(), executionContext);
			}
		}

		if (collateral.getPrnSubordinateDetailsContainer() != null
				&& Hibernate.isInitialized(collateral.getPrnSubordinateDetailsContainer())) {
			save(collateral.getPrnSubordinateDetailsContainer(), executionContext);

			if (Hibernate.isInitialized(
					collateral.getPrnSubordinateDetailsContainer().getPrnSubordinateContractsContainers())) {
				for (PrnSubordinateContractsContainer contracts : collateral.getPrnSubordinateDetailsContainer()
						.getPrnSubordinateContractsContainers()) {
					if (contracts.getDeleted() != null && contracts.getDeleted()) {
						continue;
					}
					save(contracts, executionContext);
				}
				// Iterate through deleted contracts
				Iterator<PrnSubordinateContractsContainer> itContracts = collateral.getPrnSubordinateDetailsContainer()
						.getPrnSubordinateContractsContainers().iterator();
				while (itContracts.hasNext()) {
					PrnSubordinateContractsContainer contracts = itContracts.next();
					if ((contracts.getDeleted() != null && contracts.getDeleted()) && contracts.getId() != null) {
						delete(contracts, executionContext);
						itContracts.remove();
					}
				}
			}
		}

		PrnSecurityPledgeContainer prnSecurityPledgeContainer = collateral.getPrnSecurityPledgeContainer();
		if (prnSecurityPledgeContainer != null && Hibernate.isInitialized(prnSecurityPledgeContainer)) {
			if (prnSecurityPledgeContainer.getSecurityAdministrator() != null
					&& Hibernate.isInitialized(prnSecurityPledgeContainer.getSecurityAdministrator())) {
				// The saved administrator returned by save replaces the one on the container. The
				// back-reference to the container is then set and the administrator's description
				// recalculated before the container is saved.
				SecurityAdministrator securityAdministrator = save(
						prnSecurityPledgeContainer.getSecurityAdministrator(), executionContext);
				prnSecurityPledgeContainer.setSecurityAdministrator(securityAdministrator);
			}
			if (prnSecurityPledgeContainer.getSecurityAdministrator() != null) {
				prnSecurityPledgeContainer.getSecurityAdministrator().setContainer(prnSecurityPledgeContainer);
				descriptionManager.calculateDescription(prnSecurityPledgeContainer.getSecurityAdministrator());
			}
			save(prnSecurityPledgeContainer, executionContext);
		}
		save(collateral, executionContext);
	}

	/**
	 * Refreshes the owner's client data and, for the contract-copy templates, works out the number
	 * of copies. It then calls the printing service and, for "STANDARD_CORP" mode, applies a
	 * watermark. The result is uploaded and saved. Only a printing-service Fault is caught; it is
	 * passed to ErrorHandlerUtil together with the last step name.
	 */
	@Override
	public InternalDocument generateDocument(InternalDocument document, MethodExecutionContext executionContext) {
		String serviceName = "";
		try {

			// Find the partner
			Partner partner = null;
			// An unsaved document uses its own owner; a persisted one has its partner looked up by
			// document id.
			if (document.getId() == null) {
				partner = document.getOwnerInDms();
			} else {
				partner = partnerManager.getPartnerByDocumentId(document.getId());
			}
			if (partner != null) {
				try {
					// Client data is loaded under a temporary context with the caller's user id.
					// The finally block then installs the executionContext argument as the
					// thread-local context. A CSValidationException is ignored.
					MethodExecutionContext ctx = new CSMethodExecutionContext(executionContext.getUserId(), false);
					MethodExecutionContextTreadLocal.set(ctx);
					partner = partnerManager.loadClientData(partner, ctx);
				} catch (CSValidationException e) {

				} finally {
					MethodExecutionContextTreadLocal.set(executionContext);
				}
			}

			serviceName = "GenerateDocumentService";

			// Copies start at 2, plus one per future owner, plus one per distinct pledger across
			// all pledge containers. For example, one future owner and pledgers A, B and A2, where
			// A2 is the same owner as A, gives 2 + 1 + 2 = 5.
			if (CONTRACT_COPIES_TEMPLATES.contains(document.getPrintingTemplateCode())) {
				int copiesOfContract = 2; // default number of copies
				if (document.getPrnFutureOwnerContainer() != null) {
					copiesOfContract += document.getPrnFutureOwnerContainer().getFutureOwners().size();
				}
				List<RealEstatePledger> distinctPledgers = new ArrayList<>();
				for (PrnRealEstatePledgeContainer container : document.getPrnRealEstatePledgeContainers()) {
					// A pledger is added only when isSameOwner matches none already collected. The
					// labeled continue skips to the next pledger on the first match.
					nextPledger: for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
						if (distinctPledgers.isEmpty()) {
							distinctPledgers.add(pledger);
							continue;
						}
						for (RealEstatePledger existingPledger : distinctPledgers) {
							if (partnerManager.isSameOwner(pledger, existingPledger)) {
								continue nextPledger;
							}
						}
						distinctPledgers.add(pledger);
					}
				}
				copiesOfContract += distinctPledgers.size();
				document.setCopiesOfContract(copiesOfContract);
			}

			GenerateDocumentResponse response = printingServiceWrapper.generateDocument(document, executionContext);
			// If the response has no document, nothing is uploaded, and the document is returned
			// with only the copy count possibly changed.
			if (response.getDocument() != null) {
				LOGGER.info("Document size after generation: "
						+ (response.getDocument().getBinaryContent() == null ? 0
								: response.getDocument().getBinaryContent().length));
				document.setDocumentContent(response.getDocument().getBinaryContent());

				boolean isStandardCorp = document.getDocumentProcessingMode() != null
						&& document.getDocumentProcessingMode()
								.equals("STANDARD_CORP");
				// The watermark key is "watermarkText_" plus the upper-cased language, with "CS"
				// used when the language is empty. For example, "en" reads "watermarkText_EN".
				// Unlike getWatermarkText, there is no fallback when the property is missing.
				if (isStandardCorp) {
					String language = document.getDocumentLanguage();
					if (StringUtils.isEmpty(language)) {
						language = "CS";
					}
					String key = "watermarkText_" + language.toUpperCase();
					String watermarkText = systemPropertyManager.getPropertyValueAsString("cscollateral",
							"DocumentsGeneration", key);

					serviceName = "SetFeaturesRequestService";

					DocumentServiceData documentServiceData = docxManagmentServiceWrapper
							.setFeaturesOnGenerateDocument(document, watermarkText);
					LOGGER.info("Document size after set features: "
							+ (documentServiceData.getBinaryContent() == null ? 0
									: documentServiceData.getBinaryContent().length));
					document.setDocumentContent(documentServiceData.getBinaryContent());
				}

				// The file name is the document name followed by the template's file extension.
				document.setFilename(document.getDocumentName() + document.getPrnTemplateFilenameExtension());
				// serviceName always names the step that was started last, so the error handler
				// reports the step in which the printing-service Fault surfaced.
				serviceName = "(Create|Update)DocumentService";
				uploadDocumentWithSave(document, false);
			}
		} catch (cz.talberia.colman_sprn0001.services.printingservice.Fault fault) {

			ErrorHandlerUtil.exceptionHandling(fault, serviceName);
		}

		return document;
	}

	/**
	 * With exceptionHandling set, the upload runs under a fresh context carrying the current user
	 * id, and the previous context is restored in the finally block. Otherwise it runs directly
	 * under the current context.
	 */
	@Override
	public Document uploadDocumentWithSave(Document document, boolean uploadFromUI, boolean exceptionHandling) {
		if (exceptionHandling) {
			MethodExecutionContext initialContext = MethodExecutionContextTreadLocal.get();
			try {
				MethodExecutionContext ctx = new CSMethodExecutionContext(
						MethodExecutionContextTreadLocal.get().getUserId(), false);
				MethodExecutionContextTreadLocal.set(ctx);
				return uploadDocumentWithSave(document, uploadFromUI);
			} finally {
				MethodExecutionContextTreadLocal.set(initialContext);
			}
		}
		return uploadDocumentWithSave(document, uploadFromUI);
	}

	/**
	 * A document without a document id is created in the document service; one with an id is
	 * updated. The returned id is copied back, and the repository is copied too when that id is
	 * non-null. After saving, a UI upload in state "final" (any case) gets a document number and
	 * is finalized. finalizeDocument calls back with uploadFromUI false, so this branch does not
	 * repeat.
	 */
	@Override
	public Document uploadDocumentWithSave(Document document, boolean uploadFromUI) {
		DocumentServiceData documentServiceData;
		if (document.getDocumentId() == null) {
			documentServiceData = createDocument(document);
		} else {
			documentServiceData = updateDocumentServiceData(document);
		}
		if (documentServiceData != null) {
			document.setDocumentId(documentServiceData.getDocumentId());
			if (document.getDocumentId() != null) {
				document.setDocumentRepository(documentServiceData.getDocumentRepository());
			}
		}

		document = save(document, MethodExecutionContextTreadLocal.get());

		if (uploadFromUI && ((document.getState() != null) && (document.getState().equalsIgnoreCase("final")))) {
			calculateDocumentNumber(document);
			finalizeDocument(document);
		}

		return document;
	}

	/**
	 * A repository of "eSpis" (any case) is replaced by the owner's repository when the owner has
	 * one. Otherwise a warning is logged and "eSpis" is sent unchanged.
	 */
	public DocumentServiceData createDocument(Document document) {
		setCollateralsAndOwner(document);
		if ("eSpis".equalsIgnoreCase(document.getDocumentRepository())) {
			if (document.getOwnerInDms() != null && document.getOwnerInDms().getDocumentRepository() != null) {
				document.setDocumentRepository(document.getOwnerInDms().getDocumentRepository());
			} else {
				LOGGER.warn(
						"Can't define DocumentRepository for document. Original value was eSpis, document.getOwnerInDms().getDocumentRepository() is null!");
			}
		}
		return documentServiceWrapper.createDocument(document);
	}

	/**
	 * Associations are loaded even when the method then returns null for a document without a
	 * document id. A null result leaves the caller's document id unchanged.
	 */
	public DocumentServiceData updateDocumentServiceData(Document document) {
		setCollateralsAndOwner(document);

		if (document.getDocumentId() == null) { // document was not processed
												// yet
			return null;
		}

		return documentServiceWrapper.updateDocument(document);
	}

	@Override
	public DocumentServiceData updateDocumentMetadata(Document document) {
		// Same null rule as updateDocumentServiceData, but only metadata is sent to the document
		// service.
		setCollateralsAndOwner(document);

		if (document.getDocumentId() == null) { // document was not processed
												// yet
			return null;
		}

		return documentServiceWrapper.updateDocumentMetadata(document);

	}

	/**
	 * A persisted document is reloaded by id. A document with a duid but no document id is read
	 * from the record service's latest component: file name, MIME type and bytes are copied only
	 * when that component has content, otherwise an empty result is returned. All other documents
	 * are read from the document service after their owner is loaded.
	 */
	public DocumentServiceData getDocumentContent(Document document) {
		if (document.getId() != null) {
			document = find(Document.class, document.getId());
		}

		if (document.getDuid() != null && document.getDocumentId() == null) {
			Pair<MinimalRecordComponent, GetRecordResponse> responseResult = recordServiceWrapper
					.getLatestMinimalRecordComponent(document.getDuid(), false);
			MinimalRecordComponent latestComponent = responseResult.getFirst();

			GetComponentRequest getComponentRequest = new GetComponentRequest();
			RecordComponentId recordComponentId = new RecordComponentId();
			recordComponentId.setComponentId(latestComponent.getComponentId());
			getComponentRequest.setComponent(recordComponentId);

			GetComponentResponse getComponentResponse = recordServiceWrapper.getComponent(getComponentRequest);
			DocumentServiceData documentServiceData = new DocumentServiceData();
			if (getComponentResponse.getRecord().getComponent().getContent() != null) {
				documentServiceData.setBinaryContent(
						getComponentResponse.getRecord().getComponent().getContent().getBinaryContent());
				documentServiceData
						.setFilename(getComponentResponse.getRecord().getComponent().getContent().getFilename());
				documentServiceData
						.setMimeType(getComponentResponse.getRecord().getComponent().getContent().getMimeType());
			}

			return documentServiceData;
		} else {
			fetchDocumentOwnerInDms(document);
			DocumentServiceData documentServiceData = documentServiceWrapper.getDocumentContent(document);
			return documentServiceData;
		}
	}

	/**
	 * Refreshes a stored document from the external services along the corporate or the MSE/retail
	 * path, chosen by the owner's client category. Expected failures are returned as a
	 * ValidationException rather than thrown. It returns null on success, for a null document, and
	 * when no owner can be found from the document or the collateral.
	 */
	public hu.appello.webdp.model.validation.ValidationException updateDocument(Document document,
			Collateral collateral, MethodExecutionContext ctx) {
		if (document == null) {
			return null;
		}

		document = find(Document.class, document.getId());

		Partner documentPartner = getDocumentPartner(document, collateral);

		if (documentPartner == null) {
			return null;
		}

		if (Partner.ClientCategories.CORPORATE.getText().equals(documentPartner.getClientCategory())) {
			// The repository is reconciled with the partner's before the path-specific update. A
			// mismatch clears the external ids, so the later lookups run on the reset values.
			checkRepositoryConsistency(document, documentPartner, true);
			document = save(document, ctx);
			hu.appello.webdp.model.validation.ValidationException validation = updateDocumentForCorporate(document, ctx);
			if (validation != null)
				return validation;
		} else {
			checkRepositoryConsistency(document, documentPartner, false);
			document = save(document, ctx);
			hu.appello.webdp.model.validation.ValidationException validation = updateDocumentForMseRetail(document, ctx);
			if (validation != null) {
				return validation;
			}
		}
		// After a successful update the document is saved, primary activation documents are
		// rechecked for the collateral, and the document is saved again.
		document = save(document, ctx);
		checkPrimaryDocumentsAfterUpdateDocument(document, collateral, ctx);
		save(document, ctx);
		return null;
	}

	/**
	 * If the collateral is activated, checks whether the update of the document
	 * changed the documents that are primary for the collateral activation
	 * settings and recalculates them if so.
	 *
	 * @param document
	 * @param collateral
	 * @param ctx
	 */
	private void checkPrimaryDocumentsAfterUpdateDocument(Document document, Collateral collateral,
			MethodExecutionContext ctx) {
		// Returns when either argument is missing. The collateral is reloaded by id before its
		// state and primary documents are read.
		if (document == null || collateral == null) {
			return;
		}
		collateral = find(Collateral.class, collateral.getId());
		if (!Collateral.States.ACTIVATED.getText().equals(collateral.getState())) {
			return;
		}
		// When the activated collateral has no primary documents yet, they are calculated directly
		// without clearing anything first.
		if (CollectionUtils.isEmpty(collateral.getActualPrimaryDocuments())) { // documents
																				// are
																				// not
																				// set
																				// normally
			recalculateCollateralDocumentActivationSettings(collateral, ctx);
		} else {
			// A document that is neither primary for the collateral nor linked to an activation
			// setting cannot change the ranking, so nothing is recalculated.
			if (document.getActualPrimaryOfCollateral() == null
					&& document.getCollateralActivationDocumentSetting() == null) { // document
																					// is
																					// not
																					// relevant
																					// for
																					// activation
																					// of
																					// the
																					// collateral
				return;
			}
			// below, MAY have been setting relevant for collateral activation
			CollateralActivationDocumentSettings setting = collateralActivationSettingsManager
					.getActivationSettingsForDocument(document, collateral);
			if (setting == null) { // either there are other relevant documents
									// for some setting or there are no
									// relevant documents for settings at all
				if (collateralActivationSettingsManager.isOnlyPrimaryDocumentForActivationSetting(document,
						collateral)) { // update did not affect documents most
										// relevant for any activation setting
					return;
				}
			} else { // document still relevant for some setting
				// If the document is still ranked first for the same setting id it already had,
				// the update changed nothing relevant.
				if (setting.getId().equals(document.getCollateralActivationDocumentSetting().getId())) { // update
																											// of
																											// the
																											// document
																											// did
																											// not
																											// affect
																											// its
																											// ranking
																											// for
																											// its
																											// most
																											// relevant
																											// setting
					return;
				}
			}

			// document change did affect documents most
			// relevant for activation settings, need to recalculate
			clearCollateralDocumentActivationSettings(collateral, ctx);
			// The old primary links are cleared first, so recalculation starts without stale
			// document-to-setting assignments.
			recalculateCollateralDocumentActivationSettings(collateral, ctx);
		}
	}

	/**
	 * Identifies documents fulfilling the relation to the {@link Collateral} in
	 * question and existing {@link CollateralActivationDocumentSettings} and
	 * saves them with the collateral.
	 *
	 * @param collateral
	 *            {@link Collateral} instance to identify primary activation
	 *            documents for
	 * @param ctx
	 */
	private void recalculateCollateralDocumentActivationSettings(Collateral collateral, MethodExecutionContext ctx) {
		if (collateral == null) {
			return;
		}
		// The manager picks the primary documents and leaves each one's chosen setting in its
		// temporary setting field. That field is read into the map passed to saveCollateral. No
		// result or an empty set leaves the collateral unchanged.
		Pair<Set<Document>, ValidationResult> primaryDocument = collateralActivationSettingsManager
				.getPrimaryDocumentsForCollateralActivation(collateral, new ValidationResult());
		if (primaryDocument == null || CollectionUtils.isEmpty(primaryDocument.getFirst()))
			return;
		Map<Document, CollateralActivationDocumentSettings> activationSettingsByDocument = new HashMap<>();
		for (Document doc : primaryDocument.getFirst()) {
			activationSettingsByDocument.put(doc, doc.getTempCollateralActivationDocumentSetting());
		}
		if (!activationSettingsByDocument.isEmpty())
			collateralManager.saveCollateral(collateral, activationSettingsByDocument, ctx);
	}

	/**
	 * Clears {@link Document#getActualPrimaryOfCollateral()} and
	 * {@link Document#getCollateralActivationDocumentSetting()} for documents
	 * that were primary for activating of the collateral in question, and
	 * clears the collateral's primary documents, activation document settings
	 * and document creation method.
	 *
	 * @param collateral
	 * @param ctx
	 */
	private void clearCollateralDocumentActivationSettings(Collateral collateral, MethodExecutionContext ctx) {
		if (collateral == null) {
			return;
		}
		// Each former primary document is saved with its links cleared before the collateral's own
		// collections are emptied and the collateral is saved.
		for (Document primaryDocument : collateral.getActualPrimaryDocuments()) {
			primaryDocument.setActualPrimaryOfCollateral(null);
			primaryDocument.setCollateralActivationDocumentSetting(null);
			save(primaryDocument, ctx);
		}
		collateral.getActualPrimaryDocuments().clear();
		collateral.getCollateralActivationDocumentSettings().clear();
		collateral.setDocumentCreationMethod(null);
		collateral = save(collateral, ctx);
	}

	/**
	 * Find the owner of the document. If the document ownerInDms is not set
	 * then a collateral is used to get instance of a partner.
	 *
	 * @param document
	 * @param collateral
	 * @return
	 */
	private Partner getDocumentPartner(Document document, Collateral collateral) {
		if (document == null) {
			return null;
		}
		if (document.getOwnerInDms() != null) {
			return document.getOwnerInDms();
		}

		if (collateral == null) {
			return null;
		}

		List<Partner> partners = collateralManager.getAllPartners(collateral);
		if (partners.isEmpty()) {
			return null;
		}
		// With several partners, the first one in the order returned by the collateral manager is
		// used.
		return partners.iterator().next();
	}

	private void checkRepositoryConsistency(Document document, Partner partner, boolean forCorporate) {
		if (document == null) {
			return;
		}
		// True whenever the two repository values differ, including one null and the other set.
		// For example, document "A" with partner "B" triggers a reset, while both null does not.
		if (document.getDocumentRepository() != null && partner.getDocumentRepository() == null
				|| document.getDocumentRepository() == null && partner.getDocumentRepository() != null
				|| document.getDocumentRepository() != null
						&& !document.getDocumentRepository().equals(partner.getDocumentRepository())) {
			// The reset uses a fixed repository constant, not the partner's value. Corporate
			// documents also lose their deep link URL and duid besides the document id.
			if (forCorporate) {
				document.setDocumentRepository(Document.DocumentRepositories.CORPORATE.getText());
				document.setEspisDeepLinkUrl(null);
				document.setDuid(null);
				document.setDocumentId(null);
			} else {
				document.setDocumentRepository(Document.DocumentRepositories.ESPIS.getText());
				document.setDocumentId(null);
			}
		}
	}

	private hu.appello.webdp.model.validation.ValidationException updateDocumentForCorporate(Document document,
			MethodExecutionContext ctx) {
		if (document == null) {
			return null;
		}
		// With a CS document number set, the document id is taken from the latest PDF found for
		// that number in the document's repository. A null result aborts with a runtime exception.
		if (!StringUtils.isEmpty(document.getCsDocumentNumber())) {
			Document responseDocument = getLatestDocument(
					documentServiceWrapper.searchDocuments(document.getCsDocumentNumber(),
							document.getDocumentRepository()));
			if (responseDocument == null) {
				throw ErrorHandlerUtil.createRuntimeException("searchDocuments response is null");
			}

			document.setDocumentId(responseDocument.getDocumentId());
		}
		// Metadata from the document service is applied and saved before the record service state
		// is read. A ValidationException from either step is returned to updateDocument.
		try {
			updateCorporateDocumentFromColos(document);
		} catch (hu.appello.webdp.model.validation.ValidationException exception) {
			return exception;
		}
		document = save(document, ctx);
		try {
			updateCorporateDocumentFromEspis(document, false);
		} catch (hu.appello.webdp.model.validation.ValidationException exception) {
			return exception;
		}
		return null;
	}

	private void updateCorporateDocumentFromColos(Document document) {
		// Overwrites the CS number, type and name from the stored metadata. MIME type and file
		// name are copied only when content metadata is present. An empty response throws a
		// runtime exception.
		GetDocumentResponse response = documentServiceWrapper.getDocument(document.getDocumentId(),
				document.getDocumentRepository());
		if (response == null || response.getDocument() == null) {
			throw ErrorHandlerUtil.createRuntimeException("getDocuments response is empty");
		}
		FullDocumentMetadata documentMetadata = response.getDocument();
		document.setCsDocumentNumber(documentMetadata.getCsDocumentNumber());
		document.setDocumentType(documentMetadata.getDocumentType());
		document.setDocumentName(documentMetadata.getDocumentName());
		if (documentMetadata.getContent() != null) {
			document.setMimeType(documentMetadata.getContent().getMimeType());
			document.setFilename(documentMetadata.getContent().getFilename());
		}
	}

	@Override
	public void updateCorporateDocumentFromEspis(Document document, boolean silentErrors) {
		// The record is looked up by duid, or by CS document number when there is no duid. With
		// silentErrors, a missing record leaves the document unchanged instead of throwing.
		Pair<MinimalRecordComponent, GetRecordResponse> responseResult = recordServiceWrapper
				.getLatestMinimalRecordComponent(
						(document.getDuid() != null ? document.getDuid() : document.getCsDocumentNumber()), true,
						silentErrors);
		GetRecordResponse getRecordResponse = responseResult.getSecond();
		if (getRecordResponse == null || getRecordResponse.getRecord() == null) {
			if (silentErrors) {
				return;
			}
			throw ErrorHandlerUtil.createRuntimeException("getRecord response is empty");
		}
		Record record = getRecordResponse.getRecord();
		document.setRecordState(record.getRecordState());
		document.setRecordPlace(record.getRecordPlaceState());
		// The location is set only when the record has a current location.
		if (record.getCurrentLocation() != null) {
			document.setRecordLocation(record.getCurrentLocation().getOrgUnitId());
		}
		document.setRecordForm(record.getRecordForm());
	}

	/**
	 * A single result is returned whatever its MIME type. With several, only "application/pdf"
	 * entries count: a dated entry replaces an undated one, and a later version date replaces an
	 * earlier one. Ties keep the first seen. For example, PDFs dated d1 and d2 with d2 later yield
	 * the d2 one. With no PDF, null is returned.
	 */
	private Document getLatestDocument(List<ExternalDocument> externalDocuments) {
		if (CollectionUtils.isEmpty(externalDocuments)) {
			return null;
		}
		if (externalDocuments.size() == 1) {
			return externalDocuments.iterator().next();
		} else {
			ExternalDocument result = null;
			for (ExternalDocument externalDocument : externalDocuments) {
				if (!"application/pdf".equals(externalDocument.getMimeType())) {
					continue;
				}
				if (result == null) {
					result = externalDocument;
				} else if (result.getVersionCreated() == null && externalDocument.getVersionCreated() != null) {
					result = externalDocument;
				} else if (result.getVersionCreated() != null && externalDocument.getVersionCreated() != null
						&& result.getVersionCreated().before(externalDocument.getVersionCreated())) {
					result = externalDocument;
				}
			}

			return result;
		}
	}

	private hu.appello.webdp.model.validation.ValidationException updateDocumentForMseRetail(Document document,
			MethodExecutionContext ctx) {
		if (document == null) {
			return null;
		}
		Pair<MinimalRecordComponent, GetRecordResponse> responseResult = null;
		try {
			// The record is looked up by duid or CS number. A missing record is a runtime
			// exception, while a ValidationException from the record service is returned to the
			// caller.
			responseResult = recordServiceWrapper.getLatestMinimalRecordComponent(
					(document.getDuid() != null ? document.getDuid() : document.getCsDocumentNumber()), true);
			GetRecordResponse getRecordResponse = responseResult.getSecond();
			if (getRecordResponse == null || getRecordResponse.getRecord() == null) {
				throw ErrorHandlerUtil.createRuntimeException("GetRecords response is empty");
			}
			recordServiceWrapper.updateDocumentMetadata(document, responseResult.getFirst(), responseResult.getSecond(),
					true);

		} catch (hu.appello.webdp.model.validation.ValidationException exception) {
			return exception;
		}

		document = save(document, ctx);
		try {
			// The component found in the first lookup is reused here, so this step only runs after
			// that lookup succeeded.
			updateMseRetailDocumentFromEspis(document, responseResult.getFirst());
		} catch (hu.appello.webdp.model.validation.ValidationException exception) {
			return exception;
		}
		return null;
	}

	private void updateMseRetailDocumentFromEspis(Document document, MinimalRecordComponent latestComponent) {
		GetComponentRequest getComponentRequest = new GetComponentRequest();
		RecordComponentId recordComponentId = new RecordComponentId();
		recordComponentId.setComponentId(latestComponent.getComponentId());
		getComponentRequest.setComponent(recordComponentId);

		GetComponentResponse getComponentResponse = recordServiceWrapper.getComponent(getComponentRequest);

		// A missing response or record throws. A record without a component or content leaves the
		// file name and MIME type unchanged.
		if (getComponentResponse == null || getComponentResponse.getRecord() == null) {
			throw ErrorHandlerUtil.createRuntimeException("GetComponents response is empty");
		}
		if (getComponentResponse.getRecord().getComponent() != null
				&& getComponentResponse.getRecord().getComponent().getContent() != null) {
			document.setFilename(getComponentResponse.getRecord().getComponent().getContent().getFilename());
			document.setMimeType(getComponentResponse.getRecord().getComponent().getContent().getMimeType());
		}
	}

	/**
	 * REQUIRES_NEW runs this in its own transaction, which commits or rolls back independently of
	 * the caller's. Documents with a duid take metadata from the record service. All others take
	 * it from the document service, converted onto the document, with the sorter date taken from
	 * the version creation time.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateColmanDocumentMetadata(Document document) {

		if (document.getDuid() != null) {
			Pair<MinimalRecordComponent, GetRecordResponse> responseResult = recordServiceWrapper
					.getLatestMinimalRecordComponent(document.getDuid(), true);
			recordServiceWrapper.updateDocumentMetadata(document, responseResult.getFirst(), responseResult.getSecond(),
					false);
		} else {
			fetchDocumentOwnerInDms(document);
			FullDocumentMetadata documentMetadata = documentServiceWrapper.getDocumentMetaData(document);
			ModelConversationHandler.getInstance().convert(documentMetadata, document);
			document.setSorterDate(ConverterUtil.toDate(documentMetadata.getVersionCreated()));
		}
	}

	/**
	 * Matches descriptors by the template definition id string passed as the positional parameter.
	 */
	public List<PrintingAttributeDescriptor> getPrintingAttributeDescriptors(String printingTemplateDefinitionId) {
		String jpql = "select pa from PrintingAttributeDescriptor pa " + "where pa.prTemplateDefinition = ?";
		return runJPQLQuery(jpql, PrintingAttributeDescriptor.class,
				new Object[]{printingTemplateDefinitionId});
	}

	/**
	 * Returns null for a null or unsaved document. Otherwise the collaterals are queried with
	 * their assets fetch-joined.
	 */
	public Iterable<Collateral> getCollaterals(Document document) {
		if (document != null && document.getId() != null) {
			final String jpql = "select collateral from Document doc inner join doc.collaterals collateral left join fetch collateral.collateralAsset "
					+ "where doc.id = ? ";
			List<Collateral> collaterals = runJPQLQuery(jpql, Collateral.class, new Object[]{document.getId()});
			return collaterals;
		}

		return null;
	}

	/**
	 * Resolves the definition and saves the document with the thread-local context. For a new
	 * document the save then clears the definition again.
	 */
	public void setPrintingTemplateDefinition(Document document) {
		save(setPrintingTemplateDefinitionWithoutSave(document), MethodExecutionContextTreadLocal.get());
	}

	@Override
	public Document setPrintingTemplateDefinitionWithoutSave(Document document) {

		String printingTemplateCode = document.getPrintingTemplateCode();

		// The owner is loaded first because its client category selects the template segment. A
		// document without an owner cannot pass this point.
		document.setOwnerInDms(getDocumentOwner(document));
		String clientCategory = document.getOwnerInDms().getClientCategory();
		if (printingTemplateCode != null && clientCategory != null) {
			Map<String, Object> params = new HashMap<>();
			params.put("printingTemplateCode", printingTemplateCode);
			params.put("clientCategory", clientCategory);

			List<PrintingTemplateDefinition> printingTemplateDefinitions = runJPQLQuery(
					"SELECT ptd FROM PrintingTemplateDefinition ptd "
							+ "WHERE ptd.printingTemplateDefinitionId=:printingTemplateCode " + "AND ptd.segment=:clientCategory ",
					PrintingTemplateDefinition.class, params);

			// Exactly one definition matching both the template code and the segment is assigned.
			// Zero or several matches, or a missing code or category, leave no definition.
			if (printingTemplateDefinitions.size() == 1) {
				document.setPrintingTemplateDefinition(printingTemplateDefinitions.iterator().next());
			} else {
				document.setPrintingTemplateDefinition(null);
			}
		} else {
			document.setPrintingTemplateDefinition(null);
		}

		return document;
	}

	/**
	 * Loads the internal document with its signature sections fetch-joined.
	 */
	public InternalDocument findDocumentWithSignatures(Long id) {
		return runJPQLQueryWithSingleResult(
				"SELECT d FROM InternalDocument d LEFT JOIN FETCH d.prnSignatureSections s WHERE d.id = ?",
				InternalDocument.class, new Object[]{id});
	}

	@Override
	public void calculateDocumentNumber(Document document) {
		// The stored content is loaded into the document first. "STANDARD_CORP" documents then get
		// a new CS document number and "STANDARD_RETAIL" documents a new duid. For example, prefix
		// "P" and sequence value 42 give "P42". Other modes keep their identifiers.
		DocumentServiceData documentServiceData = getDocumentContent(document);
		document.setDocumentContent(documentServiceData.getBinaryContent());

		boolean isStandardCorp = document.getDocumentProcessingMode() != null && document.getDocumentProcessingMode()
				.equals("STANDARD_CORP");
		boolean isStandardRetail = document.getDocumentProcessingMode() != null && document.getDocumentProcessingMode()
				.equals("STANDARD_RETAIL");

		if (isStandardCorp) {
			document.setCsDocumentNumber(generatePrefix());
		} else if (isStandardRetail) {
			document.setDuid(generatePrefix());
		}

	}

	private String generatePrefix() {
		// Every call consumes one value of DOCUMENT_NUMBER_SEQ.
		return getCSDocumentNumberPrefix() + String
				.valueOf(sequenceManager.seqNextValue("DOCUMENT_NUMBER_SEQ"));
	}

	private String getCSDocumentNumberPrefix() {
		SystemPropertyEntity result = this.systemPropertyManager.getSystemProperty("cscollateral", "documents",
				"csDocumentPrefix");
		// Returns null when the csDocumentPrefix system property does not exist.
		return result != null ? result.getValue() : null;
	}

	@Override
	public void finalizeDocument(Document document) {
		// The document features for the final state are applied to the content, the state becomes
		// "final", and the content is uploaded again with uploadFromUI false.
		DocumentServiceData documentServiceData = docxManagmentServiceWrapper.setFeaturesOnFinalize(document);
		document.setDocumentContent(documentServiceData.getBinaryContent());
		document.setState("final");

		// save this document
		uploadDocumentWithSave(document, false);
	}

	@Override
	public void finalizeGeneralAgreementDocument(Document document) {
		finalizeDocument(document);
		// After finalizing, only owners whose category is not corporate are registered in the
		// record service. A corporate or missing owner stops here.
		if (document.getOwnerInDms() != null && !Partner.ClientCategories.CORPORATE.getText()
				.equals(document.getOwnerInDms().getClientCategory())) {
			recordServiceWrapper.registerRecord(document); // eSpis registration

			GetRecordResponse getRecordResponse = null;
			// Any exception while reading the record ends the method without a deep link. The
			// document has already been finalized at this point.
			try {
				getRecordResponse = recordServiceWrapper.getRecord(
						(document.getDuid() != null ? document.getDuid() : document.getCsDocumentNumber()));
			} catch (Exception e) {
				// record could not be loaded, deep link is not set
				return;
			}
			if (getRecordResponse == null || getRecordResponse.getRecord() == null) {
				return;
			}
			Record record = getRecordResponse.getRecord();
			if (record.getUrls() != null) {
				for (Urls urls : record.getUrls()) {
					for (Url url : urls.getUrl()) {
						// The first URL of type "SHOWDETAIL" becomes the deep link, the document
						// is saved, and the search stops.
						if ("SHOWDETAIL".equals(url.getType())) {
							document.setEspisDeepLinkUrl(url.getUrl());
							document = save(document, MethodExecutionContextTreadLocal.get());
							return;
						}
					}
				}
			}
		}
	}

	public DocumentServiceData editAgain(Document document) {
		// Loads the stored content onto the document and returns the content produced with the
		// features for editing again, using getWatermarkText.
		DocumentServiceData documentServiceData = getDocumentContent(document);
		document.setDocumentContent(documentServiceData.getBinaryContent());
		return docxManagmentServiceWrapper.setFeaturesOnEditAgain(document, getWatermarkText(document));
	}

	private String getWatermarkText(Document document) {
		String language = document.getDocumentLanguage();
		// The language is used as given in the property key, with "CS" as the default. If the
		// property or its value is missing, the language code itself is returned; for example "EN"
		// without a property yields "EN".
		if (StringUtils.isEmpty(language)) {
			language = "CS"; // default value
		}
		String result = language;
		String key = "watermarkText_" + language;
		SystemPropertyEntity systemProperty = this.systemPropertyManager.getSystemProperty("cscollateral",
				"DocumentsGeneration", key);
		if (systemProperty != null && systemProperty.getValue() != null) {
			result = systemProperty.getValue();
		}
		return result;
	}

	@Override
	public void refreshPrnRealEstatePledgeContainer(InternalDocument entity) {
		// A loaded set is kept as is. Otherwise the containers are loaded with pledger links,
		// their partners and asset items fetch-joined, and stored as a new HashSet.
		if (!Hibernate.isInitialized(entity.getPrnRealEstatePledgeContainers())) {
			List<PrnRealEstatePledgeContainer> list = runJPQLQuery(
					"SELECT container FROM InternalDocument d JOIN d.prnRealEstatePledgeContainers container "
							+ "LEFT JOIN FETCH container.prnRealEstatePledgerLinks links "
							+ "LEFT JOIN FETCH links.partner partner " + "LEFT JOIN FETCH links.sjmPartner sjmPartner "
							+ "LEFT JOIN FETCH links.realEstateAssetItem item " + "WHERE d = ?",
					PrnRealEstatePledgeContainer.class, entity);
			entity.setPrnRealEstatePledgeContainers(new HashSet<>(list));
		}
	}

	public void refreshPrnFutureOwnerContainer(InternalDocument entity) {
		// Returns early only when both the container and its future owners are loaded. Otherwise
		// the container is reloaded with owners, phone, addresses and ID card. The first result is
		// used, and an empty result leaves the document unchanged.
		if (Hibernate.isInitialized(entity.getPrnFutureOwnerContainer())) {
			if (Hibernate.isInitialized(entity.getPrnFutureOwnerContainer().getFutureOwners())) {
				return;
			}
		}
		List<PrnFutureOwnerContainer> list = runJPQLQuery(
				"SELECT container FROM InternalDocument d JOIN d.prnFutureOwnerContainer container "
						+ "LEFT JOIN FETCH container.futureOwners owners " + "LEFT JOIN FETCH owners.phoneNumber "
						+ "LEFT JOIN FETCH owners.contactPostalAddress " + "LEFT JOIN FETCH owners.permanentPostalAddress "
						+ "LEFT JOIN FETCH owners.idCard " + "WHERE d = ?",
				PrnFutureOwnerContainer.class, entity);

		if(!CollectionUtils.isEmpty(list)) {
			entity.setPrnFutureOwnerContainer(list.get(0));
		}
	}

	public List<CoOwner> getPrnCoOwners(InternalDocument entity) {
		// Queries the co-owner roles of the internal document with their partner and sjmPartner
		// fetch-joined.
		return runJPQLQuery(
				"SELECT prnCoOwnerRoles FROM InternalDocument d JOIN d.prnCoOwnerRoles prnCoOwnerRoles "
						+ "LEFT JOIN FETCH prnCoOwnerRoles.partner partner "
						+ "LEFT JOIN FETCH prnCoOwnerRoles.sjmPartner sjmPartner " + "WHERE d = ?",
				CoOwner.class, entity);
	}

	private String getOtherSystemValue(CodeTableMapSystem system, String codeName, String codeElementValue) {
		// A null input value or a missing mapping for the system name, code name and value returns
		// null.
		if (codeElementValue == null) {
			return null;
		}

		CodeTableMap codeTableMapByCodeTableItemName = codeTableMapManager
				.getCodeTableMapByCodeTableItemName(system.name(), codeName, codeElementValue);

		if (codeTableMapByCodeTableItemName == null) {
			return null;
		}

		return codeTableMapByCodeTableItemName.getMappedValue();
	}

	@Override
	public Partner getDocumentOwner(Document document) {
		// A loaded owner is returned directly; otherwise it is selected through the document
		// entity.
		if (Hibernate.isInitialized(document.getOwnerInDms())) {
			return document.getOwnerInDms();
		} else {
			return runJPQLQueryWithSingleResult("SELECT d.ownerInDms FROM Document d WHERE d=?", Partner.class,
					document);
		}
	}

	public void loadSignatureSections(InternalDocument entity) {
		// Loads the signatures with their roles, partners, client servicing and company
		// representatives in one query, and only when the set is not loaded yet.
		if (!Hibernate.isInitialized(entity.getPrnSignatureSections())) {
			List<PrnSignature> list = runJPQLQuery(
					"SELECT signature FROM InternalDocument d JOIN d.prnSignatureSections signature "
							+ "LEFT JOIN FETCH signature.partnerRole partnerRole "
							+ "LEFT JOIN FETCH signature.partner signaturePartner "
							+ "LEFT JOIN FETCH signaturePartner.clientServicing clientServicing "
							+ "LEFT JOIN FETCH partnerRole.partner partner "
							+ "LEFT JOIN FETCH partnerRole.sjmPartner sjmPartner "
							+ "LEFT JOIN FETCH signature.companyRepresentatives companyRepresentatives "
							+ "WHERE d = ?",
					PrnSignature.class, entity);
			entity.setPrnSignatureSections(new HashSet<>(list));
		}
	}

	public InternalDocument findInternalDocument(Long id) {
		// Returns null for a null id instead of calling find.
		if (id == null) {
			return null;
		}
		return find(InternalDocument.class, id);
	}

	@Override
	public Collateral fetchMainCollateral(Long documentId) {
		// Loads the document with its main collateral, the collateral's asset and the type
		// settings, and returns that collateral.
		final String jpql = "select document from " + Document.class.getSimpleName()
				+ " document left join fetch document.mainCollateral coll "
				+ "left join fetch coll.collateralAsset asset left join fetch asset.collateralTypeSettings where document.id = ? ";
		Document document = runJPQLQueryWithSingleResult(jpql, documentId);
		return document.getMainCollateral();
	}

	public Set<Collateral> fetchCollaterals(Long documentId) {
		// Same fetch pattern as fetchMainCollateral, but for the whole collateral set.
		final String jpql = "select document from " + Document.class.getSimpleName()
				+ " document left join fetch document.collaterals coll "
				+ "left join fetch coll.collateralAsset asset left join fetch asset.collateralTypeSettings where document.id = ? ";
		Document document = runJPQLQueryWithSingleResult(jpql, documentId);
		return document.getCollaterals();
	}

	public List<AbstractCollateralContainer> getCollateralLevelComponents(Document document) {
		if (document == null)
			return null;

		// An unloaded main collateral is reloaded only for a persisted document. Without a
		// template code or main collateral the result is an empty list.
		if (!Hibernate.isInitialized(document.getMainCollateral())) {
			if (document.getId() != null) { // Document instance is from EM but
											// main collateral has not been
											// initialized
				document.setMainCollateral(fetchMainCollateral(document.getId()));
			}
		}
		return getCollateralLevelComponents(document.getMainCollateral(), document.getPrintingTemplateCode());
	}

	/**
	 * For a given {@link Collateral} and printing template code, collect all
	 * containers that are relevant for a printed document.
	 *
	 * @return {@link List} of {@link AbstractCollateralContainer} instances
	 * @param collateral The {@link Collateral}.
	 * @param templateCode The printing template code.
	 */
	public List<AbstractCollateralContainer> getCollateralLevelComponents(final Collateral collateral,
			final String templateCode) {
		// Unknown template codes give an empty list. Entries can be null when the collateral lacks
		// a container. The position of each container type in the list matters, because
		// prepareNewMainCollateral pairs old and new containers by index; for example "CLCD0110"
		// always yields secured loans first and the security pledge second.
		List<AbstractCollateralContainer> result = new ArrayList<AbstractCollateralContainer>();
		if (collateral == null || templateCode == null) {
			return result;
		}
		switch (templateCode) {
			case "CLCD0101":
			case "CLCD0102":
			case "CLCD0114":
			case "CLCD0125":
			case "CLCD0128":
				// secured loan container
				result.add(collateral.getPrnSecLoansContainer());
				break;
			case "CLCD0110":
				// secured loan container AND security pledge container
				result.add(collateral.getPrnSecLoansContainer());
				result.add(collateral.getPrnSecurityPledgeContainer());
				break;
			case "CLCD0118":
				// secured loan container AND pledge agreement of shares in
				// corporation container
				result.add(collateral.getPrnSecLoansContainer());
				result.add(collateral.getPrnCorpCompSharePledgeAgrmContainer());
				break;
			case "CLCD0124":
				// secured loan container AND receivables pledge agreement
				// container
				result.add(collateral.getPrnSecLoansContainer());
				result.add(collateral.getPrnRecPAgContainer());
				break;
			case "CLCD0131":
				// secured loan container AND corporate movable pledge agreement
				// container
				result.add(collateral.getPrnSecLoansContainer());
				result.add(collateral.getPrnCorpMovablePledgeAgrContainer());
				break;
			case "CLCD0136":
				// secured loan container AND subordinate details container
				result.add(collateral.getPrnSecLoansContainer());
				result.add(collateral.getPrnSubordinateDetailsContainer());
				break;
		}
		return result;
	}

	private List<Collateral> sortCollateralsById(Set<Collateral> collaterals) {
		// Sorts a copy by ascending id. Every collateral needs a non-null id, since the ids are
		// unboxed for Long.compare.
		List<Collateral> sortedCollaterals = new ArrayList<Collateral>(collaterals);
		Collections.sort(sortedCollaterals, new Comparator<Collateral>() {
			@Override
			public int compare(final Collateral r1, final Collateral r2) {
				return Long.compare(r1.getId(), r2.getId());
			}
		});
		return sortedCollaterals;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeMainCollateral(Document document, Long newMainCollateralId, boolean forceCopyContainers) {
		// Returns without changes when the document, its id, collaterals, main collateral or the
		// new id is missing.
		if (document == null || document.getId() == null || document.getCollaterals() == null
				|| document.getMainCollateral() == null || newMainCollateralId == null) {
			return;
		}
		String printingTemplateCode = document.getPrintingTemplateCode();
		// An ELNNV document with a linked internal document uses that internal document's template
		// code to pick the containers to copy.
		if (document instanceof ELNNV && ((ELNNV) document).getInternalDocument() != null) {
			printingTemplateCode = ((ELNNV) document).getInternalDocument().getPrintingTemplateCode();
		}
		Collateral oldMainCollateral = document.getMainCollateral();

		// Internal documents are detached from their former main collateral before containers are
		// prepared. ELNNV documents are detached afterwards, and only when preparation returned a
		// collateral.
		if (document instanceof InternalDocument) {
			// remove from former main collateral
			oldMainCollateral = fetchMainCollateral(document.getId());
			oldMainCollateral.getMainDocuments().remove(document);
			oldMainCollateral = save(oldMainCollateral, MethodExecutionContextTreadLocal.get());
		}
		Collateral newMainCollateral = prepareNewMainCollateral(find(Collateral.class, newMainCollateralId),
				oldMainCollateral, printingTemplateCode, forceCopyContainers);
		if (newMainCollateral == null) {
			return;
		}
		if (document instanceof ELNNV) {
			// remove from older main collateral
			oldMainCollateral = fetchMainCollateral(document.getId());
			oldMainCollateral.getMainDocuments().remove(document);
			oldMainCollateral = save(oldMainCollateral, MethodExecutionContextTreadLocal.get());
		}

		// set new main collateral instance to the document
		document.setMainCollateral(newMainCollateral);
		newMainCollateral.getMainDocuments().add(document);
		// Only internal documents have the new main collateral and the document saved here. For
		// other types only the in-memory links change.
		if (document instanceof InternalDocument) {
			save(newMainCollateral, MethodExecutionContextTreadLocal.get());
			document = save(document, MethodExecutionContextTreadLocal.get());
		}
	}

	/**
	 * Copies data from given {@code oldMainCollateral} to
	 * {@code newMainCollateral} if the data is newer on the former instance.
	 *
	 * @param newMainCollateral
	 * @param oldMainCollateral
	 * @param templateCode
	 * @param forceCopyContainers if true, containers on the old collateral are assigned to the new collateral without checking for lastTime property of each
	 */
	private Collateral prepareNewMainCollateral(final Collateral newMainCollateral, final Collateral oldMainCollateral,
			final String templateCode, boolean forceCopyContainers) {
		// Both lists come from the same template code, so they have the same length and matching
		// positions. When the new collateral lacks a container, the old one is copied. When both
		// exist, the old one is copied if forced, or if both have a last time and the old one is
		// later. For example, old at t2 and new at t1 with t2 after t1 copies.
		List<AbstractCollateralContainer> newContainers = getCollateralLevelComponents(newMainCollateral, templateCode);
		List<AbstractCollateralContainer> oldContainers = getCollateralLevelComponents(oldMainCollateral, templateCode);
		for (int i = 0; i < oldContainers.size(); i++) {
			AbstractCollateralContainer containerOnNew = newContainers.get(i);
			AbstractCollateralContainer containerOnOld = oldContainers.get(i);
			if (containerOnNew == null) {
				CSCollateralUtils.copyContainerAndAttachToCollateral(containerOnOld, newMainCollateral);
			}
			if (containerOnNew != null && containerOnOld != null) {
				if (forceCopyContainers ||
						(containerOnNew.getLastTime() != null && containerOnOld.getLastTime() != null && containerOnOld
								.getLastTime().after(containerOnNew.getLastTime()))) {
					CSCollateralUtils.copyContainerAndAttachToCollateral(containerOnOld, newMainCollateral);
				}
			}
		}

		return newMainCollateral;
	}

	/**
	 * Returns the highest agreement number prefix of the main collateral and
	 * its other agreements that starts with {@code prnPrintoutNumberPrefix},
	 * or {@code prnPrintoutNumberPrefix} itself when there is none.
	 */
	public String calculatePrnPrintoutNumberPrefix(final String prnPrintoutNumberPrefix, Collateral mainCollateral) {
		if (prnPrintoutNumberPrefix == null || mainCollateral == null) {
			return prnPrintoutNumberPrefix;
		}
		List<String> usablePrefixes = new ArrayList<String>();
		if (mainCollateral.getAgreementNumber() != null) {
			if (mainCollateral.getAgreementNumber().startsWith(prnPrintoutNumberPrefix)) {
				usablePrefixes.add(getPrefixFromAgreementNumber(mainCollateral.getAgreementNumber()));
			}
		}
		if (mainCollateral.getId() != null) {
			List<OtherAgreement> otherAgreements = collateralManager
					.getOtherAgreementsForCollateral(mainCollateral.getId(), false);
			if (otherAgreements != null) {
				for (OtherAgreement otherAgreement : otherAgreements) {
					if (otherAgreement == null || otherAgreement.getAgreementNumber() == null) {
						continue;
					}
					if (otherAgreement.getAgreementNumber().startsWith(prnPrintoutNumberPrefix)) {
						usablePrefixes.add(getPrefixFromAgreementNumber(otherAgreement.getAgreementNumber()));
					}
				}
			}
		}
		if (CollectionUtils.isEmpty(usablePrefixes)) {
			return prnPrintoutNumberPrefix;
		}
		// Sorts by the number left after removing the prefix, highest first. Non-numeric
		// remainders and the bare prefix count as 0. For example, prefix "AB" with "AB3" and
		// "AB12" puts "AB12" first, so "AB12" is returned.
		Collections.sort(usablePrefixes, new Comparator<String>() {
			@Override
			public int compare(final String s1, final String s2) {
				int s1int = 0;
				if (!prnPrintoutNumberPrefix.equals(s1)) {
					try {
						s1int = Integer.parseInt(s1.replace(prnPrintoutNumberPrefix, ""));
					} catch (NumberFormatException e) {
						// swallow
					}
				}
				int s2int = 0;
				if (!prnPrintoutNumberPrefix.equals(s2)) {
					try {
						s2int = Integer.parseInt(s2.replace(prnPrintoutNumberPrefix, ""));
					} catch (NumberFormatException e) {
						// swallow
					}
				}
				return s2int - s1int;
			}
		});
		return usablePrefixes.get(0);
	}

	/**
	 * Extracts and returns the agreement number prefix from the provided
	 * {@code agreementNumber} String
	 *
	 * @param agreementNumber
	 *            an agreement number
	 * @return the part of {@code agreementNumber} before the first '/', or
	 *         {@code null} when {@code agreementNumber} is {@code null}, empty
	 *         or contains no '/'
	 */
	private String getPrefixFromAgreementNumber(String agreementNumber) {
		if (StringUtils.isNotEmpty(agreementNumber) && agreementNumber.contains("/")) {
			return agreementNumber.substring(0, agreementNumber.indexOf("/"));
		}
		return null;
	}

	@Override
	public void removePrnSignatures(final InternalDocument document, final MethodExecutionContext ctx) {
		// delete the signatures loaded by query, then clear the collection
		List<PrnSignature> signatures = runJPQLQuery("SELECT s FROM PrnSignature s WHERE s.container = ?",
				PrnSignature.class, new Object[]{document});
		for (PrnSignature signature : signatures) {
			delete(signature, ctx);
		}
		document.getPrnSignatureSections().clear();
	}

	public Set<Insurance> fetchPrnInsuranceLinks(Long documentId) {
		// Loads the internal document with its insurance links fetch-joined and returns the links.
		final String jpql = "select document from " + InternalDocument.class.getSimpleName()
				+ " document left join fetch document.prnInsuranceLinks where document.id = ? ";
		InternalDocument document = runJPQLQueryWithSingleResult(jpql, documentId);
		return document.getPrnInsuranceLinks();
	}

	/**
	 * Create and return a new instance of {@link ExternalDocument} that can be
	 * used as a protocol document for W1 CR.
	 *
	 * @param partner
	 * @param collaterals
	 * @param pdfContent
	 * @return
	 */
	public ExternalDocument createDocumentForW1(final Partner partner, final Set<Collateral> collaterals,
			final byte[] pdfContent) {
		if (partner == null) {
			return null;
		}
		ExternalDocument result = new ExternalDocument();
		// The new document is not persisted here. It takes the partner's repository, a fixed
		// document type, PDF MIME type and the given content, and links each given collateral.
		EntityUtil.setBaseFields(result);
		result.setOwnerInDms(partner);
		result.setDocumentRepository(partner.getDocumentRepository());
		result.setDocumentType("1220252");
		// Today's date is formatted as day, month and four-digit year without separators and
		// appended to the document name and to the fixed file name prefix.
		final String today = formatDate(new Date(), "ddMMyyyy");
		result.setDocumentName("Kontrola zaji\u0161t\u011bn\u00ed " + today);
		result.setFilename("Protokol_kontroly_zajisteni_" + today + ".pdf");
		result.setMimeType("application/pdf");
		result.setDocumentContent(pdfContent);
		if (collaterals != null) {
			for (Collateral collateral : collaterals) {
				result.getCollaterals().add(collateral);
			}
		}
		return result;
	}

	private Document generateFileMimeType(Document document) {
		if (document == null) {
			return null;
		}
		// Uses a rule executor looked up through EJBHelper and a firing context without an
		// execution context, then returns the document produced by FileMimeTypeRule.
		RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		document = ruleExecutor.fireRule("FileMimeTypeRule", document, ruleFiringContext);
		return document;
	}

	private String formatDate(final Date date, final String DATE_FORMAT) {
		// Any exception while formatting, such as an invalid pattern, returns null; an empty
		// result also returns null.
		String result = null;
		try {
			result = new SimpleDateFormat(DATE_FORMAT).format(date);
		} catch (Exception exception) {
			return null;
		}

		if (StringUtils.isEmpty(result)) {
			return null;
		}

		return result;
	}

	public PrnFutureOwnerContainer createPrnFutureOwnerContainer() {
		// Creates an unsaved future owner container with its base fields set.
		PrnFutureOwnerContainer container = new PrnFutureOwnerContainer();
		EntityUtil.setBaseFields(container);
		return container;
	}

	public InternalDocument createInternalDocument(final Document documentType, final Partner partner, final Collateral collateral, final String language) {
		// Creates a document that is not a termination document.
		return createInternalDocument(documentType, partner, collateral, language, false);
	}

	@Override
	public InternalDocument createInternalDocument(Document documentType, Partner partner, Collateral collateral, String language, boolean isTerminationDocument) {
		InternalDocument internalDocument = new InternalDocument();
		EntityUtil.setBaseFields(internalDocument);
		if (partner != null) {
			internalDocument.setDmsCluid(partner.getCluid());
		} else {
			internalDocument.setDmsCluid(null);
		}
		internalDocument.setOwnerInDms(partner);
		internalDocument.setDocumentNameBase(documentType.getDocumentName());
		internalDocument.setDocumentType(documentType.getDocumentType());
		internalDocument.setDocumentRepository(documentType.getDocumentRepository());
		internalDocument.setDocumentProcessingMode(documentType.getDocumentProcessingMode());
		internalDocument.setDocumentLanguage(language);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		internalDocument = ruleExecutor.fireRule("GenericDocumentPropertiesRule", internalDocument,
				ruleFiringContext);
		ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		internalDocument = ruleExecutor.fireRule("FileMimeTypeRule", internalDocument, ruleFiringContext);

		// Documents of type "900538" get a new future owner container with its back-reference to
		// the document.
		if (Lists.newArrayList("900538")
				.contains(internalDocument.getDocumentType())) {
			PrnFutureOwnerContainer container = createPrnFutureOwnerContainer();
			internalDocument.setPrnFutureOwnerContainer(container);
			container.setDocument(internalDocument);
		}

		// With a collateral, the document is linked both ways and made its main collateral. The
		// agreement number is derived using the printout number prefix that the properties rule
		// set.
		if (collateral != null) {
			if (collateral.getAgreementNumber() != null) {
				internalDocument.setAgreementNumber(cz.talberia.colmanejb.util.CSCollateralUtils.calculateChoppedAgreementNumber(collateral,
						internalDocument.getPrnPrintoutNumberPrefix()));
			}
			collateral.getDocuments().add(internalDocument);
			internalDocument.getCollaterals().add(collateral);
			internalDocument.setMainCollateral(collateral);
		}

		if (Arrays.asList("CMSE0103", "CMSE0104").contains(internalDocument.getPrintingTemplateCode())) {
			String error = CSDocumentUtils.checkRelatedBOEDocument(internalDocument, isTerminationDocument);
			if (!StringUtils.isEmpty(error)) {
				LOGGER.error("Cannot create termination document: " + EJBHelper.getInstance()
						.getEjb(UniversalLanguageManager.class).getValue(error, "cz"));
				return null;
			}
		}
		return internalDocument;
	}

	private String getAgreementNumberForGA() {
		// Each call takes the next GA_AGREEMENT_NUMBER_SEQ value, looked up through EJBHelper, as
		// a string.
		CSSequenceManager sequenceManager = EJBHelper.getInstance()
				.getEjb(CSSequenceManager.class);
		return String.valueOf(sequenceManager.seqNextValue("GA_AGREEMENT_NUMBER_SEQ"));
	}

	/**
	 * Builds an unsaved agreement document like createInternalDocument but without the MIME type
	 * rule or collateral links. Every call consumes a new agreement number from the sequence.
	 */
	public AgreementDocument createAgreementDocument(final Document documentType, final Partner partner, final String language) {
		AgreementDocument internalDocument = new AgreementDocument();
		EntityUtil.setBaseFields(internalDocument);
		if (partner != null) {
			internalDocument.setDmsCluid(partner.getCluid());
		} else {
			internalDocument.setDmsCluid(null);
		}
		internalDocument.setOwnerInDms(partner);
		internalDocument.setDocumentNameBase(documentType.getDocumentName());
		internalDocument.setDocumentType(documentType.getDocumentType());
		internalDocument.setDocumentRepository(documentType.getDocumentRepository());
		internalDocument.setDocumentProcessingMode(documentType.getDocumentProcessingMode());
		internalDocument.setDocumentLanguage(language);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		internalDocument = ruleExecutor.fireRule("GenericDocumentPropertiesRule", internalDocument,
				ruleFiringContext);

		if (Lists.newArrayList("900538")
				.contains(internalDocument.getDocumentType())) {
			PrnFutureOwnerContainer container = createPrnFutureOwnerContainer();
			internalDocument.setPrnFutureOwnerContainer(container);
			container.setDocument(internalDocument);
		}
		internalDocument.setAgreementNumber(getAgreementNumberForGA());
		return internalDocument;
	}

	public void saveDocumentBorrow(Document document, MethodExecutionContext ctx) {
		// Persists the document through this bean's save, so a new document is created in state
		// "CREATED".
		save(document, ctx);
	}

	public void borrowDocuments(Map<Collateral, Set<Document>> borrowed, ColmanUser addressee) {
		// A new dynamic case wrapper is made per call. A service Fault becomes a runtime exception
		// carrying its message.
		DynamicCaseServiceWrapper dynamicCase = new DynamicCaseServiceWrapper();
		try {
			dynamicCase.borrowDocument(borrowed, addressee);
		} catch (cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.Fault e) {
			throw ErrorHandlerUtil.createRuntimeException("borrowDocument failed: " + e.getMessage());
		}
	}

	@Override
	public Set<Document> getAllowedBOEDocumentsForProtocolDocument(final InternalDocument internalDocument) {
		if(internalDocument != null && internalDocument.getMainCollateral() != null) {
			Collateral collateral = find(Collateral.class, internalDocument.getMainCollateral().getId());
			Set<String> allowedBOETypes = ConverterUtil.split(systemPropertyManager.getPropertyValueAsString("cscollateral", "Document", "AllowedBOEDocumentTypesForProtocolDocument"), ",");
			Set<Document> allDocuments = new HashSet<Document>();
			allDocuments.addAll(collateral.getMainDocuments());
			allDocuments.addAll(collateral.getDocuments());
			return allDocuments.stream().filter(document -> allowedBOETypes.contains(document.getDocumentType())).collect(Collectors.toSet());
		}
		return new HashSet<Document>();
	}

	private void checkBOEDocumentAvailablity(final InternalDocument internalDocument) {
		// Requires exactly one document of type "10581" among the collateral's main and linked
		// documents, and it must carry a duid or a CS number. The checks fail in order: none gives
		// EMSG489, more than one gives EMSG487, and no identifier gives EMSG488.
		if(internalDocument != null && internalDocument.getMainCollateral() != null) {
			// load the collateral to get all its documents
			Collateral collateral = find(Collateral.class, internalDocument.getMainCollateral().getId());
			Set<Document> allDocuments = new HashSet<Document>();
			allDocuments.addAll(collateral.getMainDocuments());
			allDocuments.addAll(collateral.getDocuments());
			Set<Document> boes = allDocuments.stream()
					.filter(document -> "10581".equals(document.getDocumentType()))
					.collect(Collectors.toSet());
			if(CollectionUtils.isEmpty(boes)) {
				throw new hu.appello.webdp.model.validation.ValidationException(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/EMSG489"));
			}
			if(boes.size() > 1) {
				throw new hu.appello.webdp.model.validation.ValidationException(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/EMSG487"));
			}
			Document boe = boes.iterator().next();
			if(boe.getDuid() == null && boe.getCsDocumentNumber() == null) {
				throw new hu.appello.webdp.model.validation.ValidationException(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/EMSG488"));
			}
		}
	}

	public Document getDocument(String duid) {
		// The same value is matched against both duid and CS document number. An empty value
		// returns null. With several matches, the first in the query's result order is returned,
		// and the query sets no ordering.
		if (StringUtils.isEmpty(duid)) {
			return null;
		}
		String jpql = "select document from " + Document.class.getSimpleName()
				+ " document where document.duid = :duid or document.csDocumentNumber = :duid";
		TypedQuery<Document> query = getEntityManager().createQuery(jpql, Document.class);
		query.setParameter("duid", duid);
		List<Document> results = query.getResultList();
		if (CollectionUtils.isEmpty(results)) {
			return null;
		}
		return results.iterator().next();
	}
}
