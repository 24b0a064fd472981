/*
 * Copies cadastre real estates into new asset items and links the items to their sources through
 * relation entities. It also moves third-party pledges from an old property certificate to a new
 * one, stores and uploads property certificate documents, and clones pledgers between asset items.
 * The bean keeps no state between calls. Persistence goes through the save and find methods it
 * inherits, and the injected managers handle uploads, code lists, localized texts and pledger
 * removal. Most public methods change both sides of a link in memory and then save the entities in
 * a set order.
 */
package cz.talberia.colmanejb.propertycertificate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsage;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.integration.CSValidationException;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stateless local session bean, so its methods share nothing between calls except the injected
 * managers.
 */
@Stateless
@LocalBean
public class PropertyCertificateUtilsBean extends AbstractManager {

	/**
	 * Uploads property certificate documents to the document storage and deletes them when the
	 * upload gives no usable result.
	 */
	@EJB
	private CSDocumentManager documentManager;

	/**
	 * Turns validation messages into the user's language when an upload warning is built.
	 */
	@EJB
	private UniversalLanguageManager univManager;

	/**
	 * Removes an asset item's old pledgers before clonePledgersForREAI puts the cloned set in
	 * their place.
	 */
	@EJB
	private FunctionalUnitManager functionalUnitManager;

	@EJB
	private CollateralAssetManager collateralAssetManager;

	/**
	 * Looks up cadastre territory code elements, which generateDocumentName turns into a readable
	 * territory name.
	 */
	@EJB
	private CodeListManager codeListManager;

	/**
	 * Resolves territory display names in Czech for document names.
	 */
	@EJB
	private UniversalLanguageManager universalLanguageManager;

	private static final Logger logger = LoggerFactory.getLogger(PropertyCertificateUtilsBean.class);

	/**
	 * The first placeholder takes the territory name, cut to at most 20 characters; the second
	 * takes the ownership certificate number.
	 */
	private static final String DOC_NAME_TEMPLATE = "List vlastnictví - KU %s - LV %s";
	private static final String CODEBASE_ID_CADASTRE_TERRITORY = "cscollateral/CBCOL_CadastreTerritory";

	/**
	 * Creates a new RealEstateAssetItem from the given RealEstate, copying the fields and its related RealEstateBuildingNumbers (without storing them)
	 *
	 * @param realEstate the source RealEstate
	 * @return the new RealEstateAssetItem, assigned to the related PropertyCertificate if there is one
	 */
	public RealEstateAssetItem createRealEstateAssetItem(RealEstate realEstate) {
		// Precondition: the source must be non-null, because the type checks and the
		// building-number loop below read from it.
		Assert.notNull(realEstate, "realEstate must be not null!");
		RealEstateAssetItem newRealEstateItem = null;
		// The specific subtypes are checked first, so the generic RealEstate branch gets any other
		// subtype; it copies only the shared data and sets no type code.
		if (realEstate instanceof Building) {
			BuildingREAI newBuilding = new BuildingREAI();
			newBuilding.copyDataFromRealEstate(realEstate);
			newBuilding.setRealEstateType("BUILDING");

			newRealEstateItem = newBuilding;
		} else if (realEstate instanceof BuildingUnit) {
			BuildingUnitREAI newBuildingUnit = new BuildingUnitREAI();
			newBuildingUnit.copyDataFromRealEstate(realEstate);
			newBuildingUnit.setRealEstateType("UNIT");

			newRealEstateItem = newBuildingUnit;
		} else if (realEstate instanceof ConstructionRight) {
			ConstructionRightREAI newConstructionRight = new ConstructionRightREAI();
			newConstructionRight.copyDataFromRealEstate(realEstate);
			newConstructionRight.setRealEstateType("BRIGHT");

			// A null usage set leaves the copy's usages unset. Otherwise each usage becomes a new
			// REAI entity with base fields and a back reference to the new construction right.
			if (((ConstructionRight) realEstate).getConstructionRightUsages() != null) {
				Set<ConstructionRightUsage> constructionRightUsages = ((ConstructionRight) realEstate).getConstructionRightUsages();
				Set<ConstructionRightUsageREAI> constructionRightUsagesREAI = Sets.newHashSet();

				for (ConstructionRightUsage usage : constructionRightUsages) {
					ConstructionRightUsageREAI newconstRightUsage = new ConstructionRightUsageREAI();
					EntityUtil.setBaseFields(newconstRightUsage);
					newconstRightUsage.setConstructionRightUsage(usage.getConstructionRightUsage());
					newconstRightUsage.setConstructionRight(newConstructionRight);
					constructionRightUsagesREAI.add(newconstRightUsage);
				}
				newConstructionRight.setConsRightUsagesReai(constructionRightUsagesREAI);
			}

			newRealEstateItem = newConstructionRight;
		} else if (realEstate instanceof Lot) {
			LotREAI newLot = new LotREAI();
			newLot.copyDataFromRealEstate(realEstate);
			newLot.setRealEstateType("LOT");

			// copy the simplified evidence of the lot
			if (null != ((Lot) realEstate).getLotSimplifiedEvidence()) {
				LotSimplifiedEvidence lotSimplifiedEvidence = ((Lot) realEstate).getLotSimplifiedEvidence();
				LotSimplifiedEvidenceREAI lotSimEvidenceReai = new LotSimplifiedEvidenceREAI();
				EntityUtil.setBaseFields(lotSimEvidenceReai);
				newLot.setLotSimEvidenceReai(lotSimEvidenceReai);
				lotSimEvidenceReai.setLotReai(newLot);
				lotSimEvidenceReai.setLotPart(lotSimplifiedEvidence.getLotPart());
				lotSimEvidenceReai.setOriginalCadastreTerritory(lotSimplifiedEvidence.getOriginalCadastreTerritory());
				lotSimEvidenceReai.setCadastreLotOrigin(((Lot) realEstate).getLotSimplifiedEvidence().getCadastreLotOrigin());
			}

			newRealEstateItem = newLot;
		} else if (realEstate instanceof RealEstate) {
			RealEstateAssetItem newItem = new RealEstateAssetItem();
			newItem.copyDataFromRealEstate(realEstate);

			newRealEstateItem = newItem;
		} else {
			throw new BaseException("Incompatible Realestate type");
		}

		// create copies for cadastre building numbers (without storing the copies!)
		for (RealEstateBuildingNumber buildingNumber : realEstate.getCadastreBuildingNumbers()) {
			RealEstateBuildingNumberREAI newBuildingNumber = new RealEstateBuildingNumberREAI();
			EntityUtil.setBaseFields(newBuildingNumber);
			newBuildingNumber.setCadastreBuildingNumber(buildingNumber.getCadastreBuildingNumber());
			newBuildingNumber.setCadastreCityPart(buildingNumber.getCadastreCityPart());
			newBuildingNumber.setObjectOrder(buildingNumber.getObjectOrder());
			newBuildingNumber.setRealEstateAssetItem(newRealEstateItem);

			newRealEstateItem.getReBuildingNumReai().add(newBuildingNumber);
		}

		// The manager is fetched through EJBHelper, not injected. The descriptor is resolved for
		// the new item's concrete type, and its id is stored on the item.
		BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);

		BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntity(newRealEstateItem);
		newRealEstateItem.setBusinessEntityDescriptorId(entityDescriptor.getId());

		// The item joins the source's certificate in memory only. A missing item set is replaced
		// by a LinkedHashSet, which keeps insertion order, and nothing is saved here.
		PropertyCertificate pc = realEstate.getPropertyCertificate();
		if (pc != null) {
			newRealEstateItem.setPropertyCertificate(pc);

			Set<RealEstateAssetItem> assetItems = pc.getRealEstateAssetItems();
			if (assetItems == null) {
				assetItems = new LinkedHashSet<>();
			}
			assetItems.add(newRealEstateItem);

			pc.setRealEstateAssetItems(assetItems);
		}

		// Every new item starts in the CREATED state, whatever its type.
		newRealEstateItem.setState(DefaultStateMachine.Status.CREATED.name());

		return newRealEstateItem;
	}

	/**
	 * Builds a relation from the asset item to the real estate and adds it to the item's relation
	 * set, creating the set if it is null. It also copies the real estate's pledge registry entry
	 * numbers onto the item. Only the relation is saved, so the caller must save the asset item
	 * itself.
	 */
	public void createReaiRelation(RealEstateAssetItem realEstateAssetItem, RealEstate realEstate, MethodExecutionContext context) {
		RealEstateRelationshipREAI relation = new RealEstateRelationshipREAI();
		relation.setRealEstateFrom(realEstateAssetItem);
		relation.setRealEstateTo(realEstate);
		EntityUtil.setBaseFields(relation);
		if (null == realEstateAssetItem.getRealEstateRelFrom()) {
			realEstateAssetItem.setRealEstateRelFrom(new HashSet<>());
		}
		realEstateAssetItem.setPledgeRegistryEntryNumbers(realEstate.getPledgeRegistryEntryNumbers());
		realEstateAssetItem.getRealEstateRelFrom().add(relation);
		save(relation, context);
	}

	/**
	 * Brings the item's relations in line with the given ones. For each target it reuses the
	 * item's relation with an equal target, or creates one, then overwrites its type and partOf
	 * and saves it. Example: the item relates to A and the input holds A and B, so A's relation is
	 * updated and a new one to B is added. A null or empty input saves nothing, not even the item.
	 */
	public void saveRelations(Set<RealEstateRelationship> relations, RealEstateAssetItem realEstateAssetItem, MethodExecutionContext context) {
		if (CollectionUtils.isNotEmpty(relations)) {
			for (RealEstateRelationship relationship : relations) {
				RealEstateRelationshipREAI relation = null;
				if (realEstateAssetItem.getRealEstateRelFrom() != null) {
					for (RealEstateRelationshipREAI realEstateRelationshipREAI : realEstateAssetItem.getRealEstateRelFrom()) {
						if (relationship.getRealEstateTo() != null && realEstateRelationshipREAI.getRealEstateTo() != null
								&& relationship.getRealEstateTo().equals(realEstateRelationshipREAI.getRealEstateTo())) {
							relation = realEstateRelationshipREAI;
							break;
						}
					}
				}
				if (relation == null) {
					// A target without an id is saved first, so the new relation refers to a
					// stored real estate.
					if (relationship.getRealEstateTo().getId() == null) {
						save(relationship.getRealEstateTo(), context);
					}
					relation = new RealEstateRelationshipREAI();
					relation.setRealEstateFrom(realEstateAssetItem);
					relation.setRealEstateTo(relationship.getRealEstateTo());
					EntityUtil.setBaseFields(relation);
					if (null == realEstateAssetItem.getRealEstateRelFrom()) {
						realEstateAssetItem.setRealEstateRelFrom(new HashSet<>());
					}
					realEstateAssetItem.getRealEstateRelFrom().add(relation);
				}
				relation.setRealEstateRelationshipType(relationship.getRealEstateRelationshipType());
				relation.setPartOf(relationship.getPartOf());
				save(relation, context);
			}
			// The asset item is saved once, after all its relations are saved.
			save(realEstateAssetItem, context);
		}
	}

	/**
	 * Moves the third party pledges of the section 4 entries of the old Property Certificate to the matching entries
	 * of the new one and saves the changed entries and pledges.
	 */
	public void replaceThirdPartyPledge(PropertyCertificate oldPC, PropertyCertificate newPC, MethodExecutionContext ctx) {
		// Works in two passes. The first maps each section 4 old entry that has a pledge to the
		// first section 4 new entry with an equal description; later new entries are ignored. The
		// second pass moves or unlinks each pledge.
		Map<PropertyCertificateEntry, PropertyCertificateEntry> matchPCE = Maps.newHashMap();

		// reconnect entries: provide PCE -> NPCE map
		if (CollectionUtils.isNotEmpty(oldPC.getPropertyCertEntries())) {
			for (PropertyCertificateEntry propertyCertificateEntry : oldPC.getPropertyCertEntries()) {
				if ("4".equals(propertyCertificateEntry.getSection())
						&& propertyCertificateEntry.getThirdPartyPledge() != null
						&& CollectionUtils.isNotEmpty(newPC.getPropertyCertEntries())) {
					for (PropertyCertificateEntry newPropertyCertificateEntry : newPC.getPropertyCertEntries()) {
						if ("4".equals(newPropertyCertificateEntry.getSection())
								&& StringUtils.isEqual(propertyCertificateEntry.getDescription(), newPropertyCertificateEntry.getDescription())) {
							matchPCE.put(propertyCertificateEntry, newPropertyCertificateEntry);
							break;
						}
					}
				}
			}

			// relink third party pledges with the new entries
			for (PropertyCertificateEntry propertyCertificateEntry : oldPC.getPropertyCertEntries()) {
				if ("4".equals(propertyCertificateEntry.getSection())
						&& propertyCertificateEntry.getThirdPartyPledge() != null) {
					if (matchPCE.containsKey(propertyCertificateEntry)) {
						PropertyCertificateEntry newPropertyCertificateEntry = matchPCE.get(propertyCertificateEntry);
						propertyCertificateEntry.getThirdPartyPledge().setPropertyCertificateEntry(newPropertyCertificateEntry);
						newPropertyCertificateEntry.setThirdPartyPledge(propertyCertificateEntry.getThirdPartyPledge());
						save(newPropertyCertificateEntry, ctx);
					} else { // unlink the pledge from any entry
						propertyCertificateEntry.getThirdPartyPledge().setPropertyCertificateEntry(null);
					}
					save(propertyCertificateEntry.getThirdPartyPledge(), ctx);

					propertyCertificateEntry.setThirdPartyPledge(null);
					save(propertyCertificateEntry, ctx);
				}
			}
		}
	}

	/**
	 * A null id gives null without calling the language manager; otherwise the Czech value is
	 * returned.
	 */
	private String getUniversalNameCz(String id) {
		if (null == id) {
			return null;
		}
		return universalLanguageManager.getValue(id, "CZ");
	}

	/**
	 * Gives the universal-name id of the territory code element. The result is null when the id is
	 * null or no element has that code.
	 */
	private String getTerritoryUnivId(String id) {
		if (null == id) {
			return null;
		}
		CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(CODEBASE_ID_CADASTRE_TERRITORY, id);
		return codeElement != null ? codeElement.getDisplayNameUniv() : null;
	}

	/**
	 * Example: a 25-character territory name is cut to its first 20 characters and trimmed, then
	 * put in the template with the certificate number. Every "/" in the result becomes "-". A
	 * missing territory name shows up as "null" because String.format writes it that way.
	 */
	private String generateDocumentName(PropertyCertificate certificate) {
		String territoryName = getUniversalNameCz(getTerritoryUnivId(certificate.getCadastreTerritory()));
		if (null != territoryName && territoryName.length() > 20) {
			territoryName = territoryName.substring(0, 20).trim();
		}
		String documentName = String.format(DOC_NAME_TEMPLATE, territoryName, certificate.getOwnershipCertificateNumber());
		return documentName.replaceAll("/", "-");
	}

	/**
	 * Stores the document in two phases: save the document and its certificate, then upload. The
	 * name comes from the local certificate reference, so it is built even when the certificate is
	 * detached for the first save.
	 */
	public PropertyCertificateDocument savePropertyCertificateDocument(PropertyCertificateDocument pcDocument, User user, MethodExecutionContext ctx) {
		try {
			// unlink PC
			PropertyCertificate propertyCertificate = pcDocument.getPropertyCertificate();
			// A certificate without an id is detached, so the first save of the document does not
			// refer to it. After that the certificate is linked again and saved, and the document
			// is saved once more.
			if (propertyCertificate.getId() == null) {
				pcDocument.setPropertyCertificate(null);
			}
			pcDocument.setDocumentName(generateDocumentName(propertyCertificate));

			pcDocument = save(pcDocument, ctx);

			// relink PC
			pcDocument.setPropertyCertificate(propertyCertificate);
			save(pcDocument.getPropertyCertificate(), ctx);

			pcDocument = save(pcDocument, ctx);

		} catch (ValidationException ve) {
			addPCSpecificErrMessage(ve);
			throw ve;
		} catch (RuntimeException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ValidationException) {
				ValidationException ve = (ValidationException) cause;
				addPCSpecificErrMessage(ve);
				throw ve;
			} else {
				throw e;
			}
		}

		try {
			// upload the document to the document storage
			if (pcDocument != null) {
				Document document = documentManager.uploadDocumentWithSave(pcDocument, false, true);
				if (document == null) {
					documentManager.delete(pcDocument, ctx);
				} else if (null == document.getDocumentId() || null == document.getClientCategory()) {
					throw new hu.appello.webdp.api.exception.ValidationException(null, null, "cscollateral/pcStoreErrorMsg");
				}
			}
		} catch (CSValidationException csve) {
			documentManager.delete(pcDocument, ctx);
			ValidationException ve = ErrorHandlerUtil.convertToWarning("cscollateral/pcStoreErrorMsg", csve);
			StringBuilder message = new StringBuilder("");
			for (ValidationResult validationResult : ve.getValidationResults()) {
				message.append(univManager.getValue(validationResult.getValidationMessageUnivId(), user.getLanguageCode(),
						validationResult.getMessageParameters()));
				message.append("\n");
			}
			pcDocument.setDmxWarning(message.toString());
		} catch (RuntimeException e) {
			// A runtime exception caused by a validation exception is replaced by a new one. The
			// new exception holds pcStoreErrorMsg first and then every result of the cause. Other
			// runtime exceptions pass through unchanged.
			Throwable cause = e.getCause();
			if (cause instanceof ValidationException) {
				logger.error("Could not store PC.");
				ValidationException validationExceptionCause = (ValidationException) cause;
				ValidationException veWithAddedMessage = new ValidationException();
				veWithAddedMessage.addValidationResult(new ValidationResult("cscollateral/pcStoreErrorMsg"));
				if (validationExceptionCause.getValidationResults() != null) {
					for (ValidationResult validationResult : validationExceptionCause.getValidationResults()) {
						veWithAddedMessage.addValidationResult(validationResult);
					}
				}
				throw veWithAddedMessage;
			} else {
				throw e;
			}
		}
		return pcDocument;
	}

	/**
	 * Puts pcDownloadFail in front of the existing results. It removes all results, adds the new
	 * one, then adds the copies back in their old order. Example: [A, B] becomes [pcDownloadFail,
	 * A, B].
	 */
	private void addPCSpecificErrMessage(ValidationException ve) {
		if (ve.getValidationResults() != null) {
			List<ValidationResult> valResults = new ArrayList<>(ve.getValidationResults());
			for (ValidationResult validationResult : valResults) {
				ve.removeValidationResult(validationResult);
			}
			ve.addValidationResult(new ValidationResult("cscollateral/pcDownloadFail"));
			for (ValidationResult validationResult : valResults) {
				ve.addValidationResult(validationResult);
			}
		} else {
			ve.addValidationResult(new ValidationResult("cscollateral/pcDownloadFail"));
		}
	}

	/**
	 * Takes the first other asset item, in the iteration order of the certificate's set, and
	 * clones its pledgers onto the target. If the target is the only item, nothing changes. The
	 * target must have a certificate with a non-null item set.
	 */
	public void setSamePledgersForREAI(RealEstateAssetItem toREAI, MethodExecutionContext ctx) {
		// clone the pledgers of the first other asset item of the same certificate
		for (RealEstateAssetItem reai : toREAI.getPropertyCertificate().getRealEstateAssetItems()) {
			if (!reai.equals(toREAI)) {
				clonePledgersForREAI(reai.getRealEstatePledgers(), toREAI, ctx);
				break;
			}
		}
	}

	/**
	 * Each pledger is cloned and its id is cleared, so saving stores it as a new row. Its partner
	 * role and containers are cleared, its signature and share-container sets start empty, and it
	 * points at the target. A share the entity manager does not hold is loaded again by id, and
	 * the clone is added to that share's pledger set before saving.
	 */
	public void clonePledgersForREAI(Collection<RealEstatePledger> fromPledgers, RealEstateAssetItem toREAI, MethodExecutionContext ctx) {
		try {
			List<RealEstatePledger> clonedPledgers = Lists.newArrayList();
			for (RealEstatePledger pledger : fromPledgers) {
				RealEstatePledger clonedPledger = BeanUtils.cloneBean(pledger);
				clonedPledger.setId(null);
				clonedPledger.setPartnerRole(null);
				clonedPledger.setContainers(null);
				clonedPledger.setPrnSignatureSections(new HashSet<>());
				clonedPledger.setRealEstateAssetItem(toREAI);
				clonedPledger.setPrnRealEstatePledgeShareContainers(new HashSet<>());

				RealEstateShare reShare = clonedPledger.getCadastreREShare();
				if (reShare != null && !getEntityManager().contains(reShare)) {
					reShare = find(RealEstateShare.class, reShare.getId());
					clonedPledger.setCadastreREShare(reShare);
				}
				if (reShare != null) {
					Set<RealEstatePledger> reShareOwnedPledgers = reShare.getRealEstatePledgers();
					if (reShareOwnedPledgers == null) {
						reShareOwnedPledgers = new LinkedHashSet<>();
					}
					reShareOwnedPledgers.add(clonedPledger);
					reShare.setRealEstatePledgers(reShareOwnedPledgers);
				}

				clonedPledgers.add(save(clonedPledger, ctx));
			}

			// The target's existing pledgers are removed and the removals flushed before its
			// collection is swapped for the clones. The clear below needs that collection to be
			// non-null.
			if (CollectionUtils.isNotEmpty(toREAI.getRealEstatePledgers())) {
				functionalUnitManager.removeRealEstatePledgers(toREAI.getRealEstatePledgers());
				getCrudManager().getEntityManager().flush();
			}

			toREAI.getRealEstatePledgers().clear();
			toREAI.getRealEstatePledgers().addAll(clonedPledgers);
			// After the item is saved, each clone goes through savePledger, which identifies it
			// and ties it to its share.
			toREAI = save(toREAI, ctx);

			for (RealEstatePledger realEstatePledger : clonedPledgers) {
				savePledger(realEstatePledger, ctx);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Pledgers cloned for: " + toREAI);
			}
		} catch (Exception e) {
			logger.error("Could not clone real estate asset item.", e);
			throw new BaseException("cscollateral/addPledgerToREErr");
		}
	}

	/**
	 * Does nothing for a null pledger. Otherwise it saves the pledger, identifies it with the
	 * pledger rules and saves it again. If the pledger has a share, the share is loaded by id, the
	 * pledger joins the share's set, which is created if null, the share's sjm is copied onto the
	 * pledger, and both are saved.
	 */
	public void savePledger(RealEstatePledger pledger, MethodExecutionContext ctx) {
		if (pledger != null) {
			pledger = save(pledger, ctx);
			PledgerRuleFunctions.identifyPledger(pledger);
			pledger = save(pledger, ctx);

			if (pledger.getCadastreREShare() != null) {
				RealEstateShare realEstateShare = getCrudManager().find(RealEstateShare.class, pledger.getCadastreREShare().getId());
				if (null == realEstateShare.getRealEstatePledgers()) {
					realEstateShare.setRealEstatePledgers(new HashSet<>());
				}
				realEstateShare.getRealEstatePledgers().add(pledger);
				pledger.setCadastreREShare(realEstateShare);
				pledger.setSjm(pledger.getCadastreREShare() != null ? pledger.getCadastreREShare().getSjm() : null);

				save(pledger, ctx);

				save(realEstateShare, ctx);

			}
		}

	}

}
