/*
 * Downloads property certificates for functional units through a cadastre proxy wrapper, checks
 * them against the unit's stored certificates, fills in their PDF document's metadata through
 * rules, and either saves the document or compares it with an older certificate to produce version
 * changes. It also reads certificate data such as real estates, shares, entries and pledgers,
 * sorting the results, and links cadastre share owners to partner records. When a certificate is
 * deleted, its document, shares, entries and related standalone real estates go with it. Each
 * download path starts in downloadPropertyCertificate, and the result then goes to
 * savePropertyCertificateDocument or to the change calculation. The proxy wrapper created in init
 * is the only instance state the methods share.
 */
package cz.talberia.colmanejb.propertycertificate;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.Fault;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.DownloadNewVersionChanges;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.util.CadastreUtils;
import cz.talberia.colmanejb.esbintegration.converter.KNProxyServiceWrapper;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of PropertyCertificateManager interface.
 *
 */
@Stateless
public class PropertyCertificateManagerBean extends AbstractManager implements PropertyCertificateManager {

	/**
	 * Used only to log a certificate whose deletion was refused by validation in the isEOD case.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PropertyCertificateManagerBean.class);

	@EJB
	private RuleExecutor ruleExecutor;

	@EJB
	private CSDocumentManager cSDocumentManager;
	
	@EJB
	private DescriptionManager descriptionManager;
	
	@EJB
	private CodeListManager codeListManager;
	
	@EJB
	private UniversalLanguageManager universalLanguageManager;

	/**
	 * Receives the old and new certificate in getDownloadNewVersionChanges, and the resulting
	 * change set in executeDownloadNewVersionChanges.
	 */
	@EJB
	private DownloadNewVersionManagerBean downloadNewVersionManager;
	
	/**
	 * Persists a downloaded certificate document in getPropertyCertificateDocument; the saved
	 * document it returns replaces the local one.
	 */
	@EJB private PropertyCertificateUtilsBean pcUtils;
	
	@EJB
	private CollateralAssetItemManager collateralAssetItemManager;
	
	/**
	 * Created in init rather than injected; used both for the certificate download and for the
	 * asynchronous proposal registration.
	 */
	private KNProxyServiceWrapper serviceWrapper;

	@PostConstruct
	public void init() {
		// Runs once after injection, so the wrapper exists before any business method of this
		// instance uses it.
		this.serviceWrapper = new KNProxyServiceWrapper();
	}
	
	/**
	 * This method downloads an LV from DMS to given functional unit
	 * 
	 * @param oldPCID id of the old PC in case of DownloadNewVersion or null in case of create new PC
	 * @param guid identifier passed to the download service
	 * @param functionalUnit FU, for which should be PC downloaded
	 * @param user user
	 * @param cadastreTerritory cadastre territory code
	 * @param ownershipCertificateNumber ownership certificate number
	 * @param executionContext context for saving
	 * @return PC document DTO
	 */
	private PropertyCertificateDocument downloadPropertyCertificate(Long oldPCID, String guid, FunctionalUnit functionalUnit, User user, String cadastreTerritory, Integer ownershipCertificateNumber, MethodExecutionContext executionContext) {
		// Only the checked Fault from the proxy call is wrapped into BaseException; validation
		// exceptions raised by the checks below propagate unchanged to the caller.
		try {
			// A unit without a certificate owner yields null, because the owner's cluid is needed
			// both for the download call and for the document's DMS owner.
			if(functionalUnit == null || functionalUnit.getPropertiCertificateOwner() == null) {
				return null;
			}
			//download PC from external service
			final String cluid = functionalUnit.getPropertiCertificateOwner().getCluid();
			// The wrapper returns the parsed certificate and its document as one pair; a null
			// certificate ends the method with null before any check, save or rule runs.
			Pair<PropertyCertificate, PropertyCertificateDocument> downloadedObjects = serviceWrapper.getPropertyCertificate(guid, cluid, cadastreTerritory, ownershipCertificateNumber);
			PropertyCertificate propertyCertificate = downloadedObjects.getFirst();
			
			if(propertyCertificate == null) {
				return null;
			}
			
			// With an old id this is a new-version download, which must match the old
			// certificate's identity but not its date; without one, the certificate must not
			// duplicate a CREATED certificate already on the unit.
			if (oldPCID != null) {
				checkNewVersion(oldPCID, propertyCertificate);
			} else {
				checkDownloadDuplicity(functionalUnit, propertyCertificate);
			}
			
			//modify FU cadastre territory, city, region and zip code, when there are no active PC
			if(!hasActivePropertyCertificate(functionalUnit)) {
				modifyEmptyValues(functionalUnit, propertyCertificate, executionContext);
			}
			
			//attach PC to FU
			propertyCertificate.setFunctionalUnit(functionalUnit);
			// Both the certificate and its document start as CREATED, the state that the
			// duplicity, active and oldest-certificate lookups look for.
			propertyCertificate.setState("CREATED");
			PropertyCertificateDocument propertyCertificateDoc = downloadedObjects.getSecond();
			// The descriptor id is built from the fixed prefix cscollateral/ and the document
			// class's simple name.
			propertyCertificateDoc.setBusinessEntityDescriptorId("cscollateral/" + PropertyCertificateDocument.class.getSimpleName());
			propertyCertificateDoc.setPropertyCertificate(propertyCertificate);
			propertyCertificateDoc.setState("CREATED");
			// The unit's certificate owner becomes the document's DMS owner, and the same cluid
			// used for the download is stored with it.
			propertyCertificateDoc.setOwnerInDms(functionalUnit.getPropertiCertificateOwner());
			propertyCertificateDoc.setDmsCluid(cluid);
			propertyCertificateDoc.setDocumentCollateralAsset(functionalUnit);
			
			// Document type, repository and language are set before the name is generated and
			// before the properties rule fires.
			callDocumentTypeOperationFilterRule(propertyCertificateDoc, user, executionContext);
			
			// The filename set here survives callDocumentPropertiesRule, which only assigns a
			// filename when none is present.
			propertyCertificateDoc.setDocumentName(generateDocumentName(propertyCertificate));
			propertyCertificateDoc.setFilename(propertyCertificateDoc.getDocumentName() + ".pdf");
			propertyCertificateDoc.setMimeType("application/pdf");
			callDocumentPropertiesRule(propertyCertificateDoc, executionContext);
			
			return propertyCertificateDoc;
		} catch (Fault e) {
			throw new BaseException(e);
		}
	}
	
	/**
	 * If the old id is not found, no check is made and the download continues as a new version.
	 */
	private void checkNewVersion(Long oldPCID, PropertyCertificate propertyCertificate) {
		PropertyCertificate oldPropertyCertificate = getCrudManager().find(PropertyCertificate.class, oldPCID);
		if (oldPropertyCertificate != null) {
			// The same territory and certificate number are required, otherwise differentPCVersion
			// is raised; for example, old territory A and number 5 against new territory A and
			// number 6 is rejected.
			if (!StringUtils.isEqual(oldPropertyCertificate.getCadastreTerritory(),propertyCertificate.getCadastreTerritory()) || !StringUtils.isEqual(oldPropertyCertificate.getOwnershipCertificateNumber(), propertyCertificate.getOwnershipCertificateNumber())) {
				throw new ValidationException(null, null, "cscollateral/differentPCVersion");
			}
		
			// Dates are compared by their millisecond values; when the old date is null, the
			// versions count as equal only if the new date is null too.
			boolean dateEqual;
			if (oldPropertyCertificate.getOwnershipCertValidityDate() == null) {
				dateEqual = (propertyCertificate.getOwnershipCertValidityDate() == null);
			} else {
				dateEqual = (oldPropertyCertificate.getOwnershipCertValidityDate().getTime() == ((propertyCertificate.getOwnershipCertValidityDate() == null) ? 0 : propertyCertificate.getOwnershipCertValidityDate().getTime()));
			}
		
			// An unchanged validity date means no new version exists, so samePCVersion is raised.
			if (dateEqual) {
				throw new ValidationException(null, null, "cscollateral/samePCVersion");
			}
		}
		
	}
	
	/**
	 * This method checks whether is PC already attached to the FU.
	 * 
	 * @param functionalUnit FU
	 * @param newPropertyCertificate PC
	 */
	private void checkDownloadDuplicity(FunctionalUnit functionalUnit, PropertyCertificate newPropertyCertificate) {
		
		// Boolean parsing is case-insensitive, so the check runs by default and whenever the
		// property reads true in any case; any other value turns it off.
		if(new Boolean(ApplicationProperties.getProperty("checkPCDownloadDuplicity", "true"))) {
			
			// The unit is reloaded by id so that its stored certificate collection is checked, not
			// the caller's copy.
			FunctionalUnit fu = find(FunctionalUnit.class, functionalUnit.getId());
			
			for (PropertyCertificate pc : fu.getPropertyCertificates()) {
				// A duplicate is a CREATED certificate with the same territory and the same
				// non-null number; for example, territory T and number 12 on both raises
				// existedPC, while a certificate in any other state with the same values is
				// allowed.
				if ("CREATED".equals(pc.getState()) && (StringUtils.isEqual(newPropertyCertificate.getCadastreTerritory(), pc.getCadastreTerritory())) && newPropertyCertificate.getOwnershipCertificateNumber() != null  && (pc.getOwnershipCertificateNumber() != null) && (newPropertyCertificate.getOwnershipCertificateNumber().equals(pc.getOwnershipCertificateNumber()))) {
					throw new ValidationException(null, null, "cscollateral/existedPC");
				}
			}
		}
	}
	
	/**
	 * This method modifies empty values for FU
	 * 
	 * @param functionalUnit FU
	 * @param propertyCertificate PC
	 * @param executionContext context for saving
	 */
	private void modifyEmptyValues(FunctionalUnit functionalUnit, PropertyCertificate propertyCertificate, MethodExecutionContext executionContext) {
		
		// Called for both download and delete; a missing unit or certificate leaves everything
		// unchanged and nothing is saved.
		if(functionalUnit == null || propertyCertificate == null) {
			return;
		}
		
		// All four location fields come from the certificate's territory code through
		// CadastreUtils, and they overwrite whatever the unit held before.
		functionalUnit.setCadastreTerritory(propertyCertificate.getCadastreTerritory());
		functionalUnit.setCity(CadastreUtils.getCityFromCodeBase(propertyCertificate.getCadastreTerritory()));
		functionalUnit.setRegion(CadastreUtils.getRegionFromCodeBase(propertyCertificate.getCadastreTerritory()));
		functionalUnit.setZipCode(CadastreUtils.getZipCodeFromCodeBase(propertyCertificate.getCadastreTerritory()));
		
		save(functionalUnit, executionContext);
	}
	
	/**
	 * Checks whether the FU has a PC with state 'CREATED'
	 *  
	 * @param functionalUnit FU
	 * @return true if FU has a 'CREATED' PC otherwise false
	 */
	private boolean hasActivePropertyCertificate(FunctionalUnit functionalUnit) {
		
		if(functionalUnit == null) {
			return false;
		}
		
		// Reloaded by id so that the certificate collection reflects what is stored, including
		// certificates the caller's instance has not loaded.
		functionalUnit = find(FunctionalUnit.class, functionalUnit.getId());
		
		for (PropertyCertificate propertyCertificate : functionalUnit.getPropertyCertificates()) {
			if(propertyCertificate != null) {
				if("CREATED".equals(propertyCertificate.getState())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Get oldest 'CREATED' PC
	 *  
	 * @param functionalUnit FU
	 * @return The oldest 'CREATED' PC or null if there are no 'CREATED' PCs. 
	 */
	private PropertyCertificate getOldestActivePropertyCertificate(FunctionalUnit functionalUnit) {
		
		if(functionalUnit == null) {
			return null;
		}
		
		PropertyCertificate result = null;
		
		functionalUnit = find(FunctionalUnit.class, functionalUnit.getId());
		
		for (PropertyCertificate propertyCertificate : functionalUnit.getPropertyCertificates()) {
			if(propertyCertificate != null) {
				if("CREATED".equals(propertyCertificate.getState())) {
					// The first CREATED certificate found becomes the starting result, and a later
					// one replaces it only when both create times are set and the later one is
					// earlier; a candidate with a null create time never replaces the current
					// result.
					if(result == null || (propertyCertificate.getCreateTime() != null && result.getCreateTime() != null && propertyCertificate.getCreateTime().before(result.getCreateTime()))) {
						result = propertyCertificate;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Get value of logic and translated name of the code element.
	 * 
	 * @param codeBaseCode code base code
	 * @param codeElmentCode If the parameter is null returns null. If parameter is not null returns value of logic name of the code element. If the code element is not represented in universal language bundle method returns value of logic name too.
	 */
	private String getDisplayNameCZ(String codeBaseCode, String codeElmentCode) {
		// Falls back to the given code when the code element is missing or has no Czech value; a
		// code with no element is returned unchanged, and null stays null.
		String result = codeElmentCode;
		if(codeElmentCode != null){
			CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCode, codeElmentCode, "cscollateral");
			if(codeElement != null) {
				result = universalLanguageManager.getValue(codeElement.getDisplayNameUniv(),"cz");
			}
		}
		return result == null ? codeElmentCode : result;
	}
	
	@Override
	public String getRegionName(String cadastreTerritory) {
		// The list is a chain in which each code base's element description names a code in the
		// next base; the Czech display name in the last base, CBCOL_CadastreDistrict, is returned.
		return getDescDisplayNameCZ(cadastreTerritory, Lists.newArrayList("CBCOL_CadastreTerritory", "CBCOL_CadastreCity", "CBCOL_County", "CBCOL_CadastreDistrict"));
	}
	
	
	/**
	 * Walks the chain: for every code base except the last, it looks up the current code and takes
	 * the next code from that element's description, then resolves the final code in the last
	 * base.
	 */
	private String getDescDisplayNameCZ(String codeElmentCode, List<String> codeBaseCodeList) {
		String localCodeElmentCode = codeElmentCode;
		int size = codeBaseCodeList.size();
		for (int i = 0; i < size; i++) {
			// The last code base is used only for the final display-name lookup, so the walk stops
			// one step early; a null code ends the walk, and the result is then null.
			if (localCodeElmentCode == null || i >= size - 1)  {
				break;
			}
			CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCodeList.get(i), localCodeElmentCode, "cscollateral");
			// A missing element or a missing description breaks the chain, and the result becomes
			// null.
			if (codeElement == null || codeElement.getDescription() == null) {
				localCodeElmentCode = null;
				break;
			}

			String descCodeBaseCode = codeBaseCodeList.get(i + 1);
			String descCode = codeElement.getDescription();
			// A description is expected to look like NEXTBASE:CODE,...; only the first code after
			// the prefix is kept. For example, CBCOL_CadastreCity:500,600 gives 500 and
			// CBCOL_CadastreCity: gives null. When the prefix does not match, the code stays the
			// same for the next base.
			if (descCode.startsWith(descCodeBaseCode + ":")) {
				descCode = descCode.substring(descCodeBaseCode.length() + 1);
				if (StringUtils.isEmpty(descCode)) {
					localCodeElmentCode = null;
				} else {
					int firstComma = descCode.indexOf(",");
					if (firstComma < 0) {
						localCodeElmentCode = descCode;
					} else {
						localCodeElmentCode = descCode.substring(0, descCode.indexOf(","));
					}
				}
			}
		}
		
		// With a null code, getDisplayNameCZ returns null, so a broken chain yields null.
		return getDisplayNameCZ(codeBaseCodeList.get(size - 1), localCodeElmentCode);
	}
	
	/**
	 * 
	 * Calls the method uploadDocumentWithSave of CSDocumentManager
	 * 
	 * @param document PC document DTO
	 */
	public void uploadDocument(PropertyCertificateDocument document) {
		// Looks up CSDocumentManager through EJBHelper instead of using the injected field, and
		// passes false through to uploadDocumentWithSave.
		CSDocumentManager cSDocumentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
		cSDocumentManager.uploadDocumentWithSave(document, false);
	}
	
	/**
	 * Calls the fireRule method to filling out view document name depends on the type 
	 * @param document propertyCertificate document
	 */
	private void callDocumentPropertiesRule(Document document, MethodExecutionContext executionContext) {
		// The rule may return a different object, and the mime type and default filename are set
		// on the object it returns.
		RuleFiringContextImpl ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
		document = (Document) ruleExecutor.fireRule("GenericDocumentPropertiesRule", document, ruleContext);
		document.setMimeType("application/pdf");
		if (document.getFilename() == null) {
			document.setFilename(document.getDocumentName() + ".pdf");
		}
	}
	
	/**
	 * Calls the setDocumentType method in current document
	 * @param document DTO document
	 * @param webdpUser user
	 */
	private void callDocumentTypeOperationFilterRule(PropertyCertificateDocument document, User webdpUser, MethodExecutionContext executionContext) {
		// Only the first document type allowed for the PropertyCertificateUpload operation is
		// applied; when there is none, the type, repository and language stay as they were.
		List<Document> documentTypes = cSDocumentManager.getDocumentTypes(document, webdpUser, "PropertyCertificateUpload", executionContext);
		if (CollectionUtils.isNotEmpty(documentTypes)) {
			document.setDocumentType(documentTypes.get(0).getDocumentType());
			document.setDocumentRepository(documentTypes.get(0).getDocumentRepository());
			document.setDocumentLanguage(documentTypes.get(0).getDocumentLanguage());
		}
	}

	/**
	 * This method generates document name of downloaded PC
	 * 
	 * @param propertyCertificate DTO
	 */
	private String generateDocumentName(PropertyCertificate propertyCertificate) {
		// The name is a fixed prefix, then KU with the territory code, then LV with the
		// certificate number. Slashes become dashes because the name also forms the .pdf filename;
		// for example, number 12/3 becomes LV12-3.
		String documentName = "List vlastnictv\u00ed - KU" + propertyCertificate.getCadastreTerritory() + " - LV" + propertyCertificate.getOwnershipCertificateNumber();
		return documentName.replaceAll("/", "-");
	}

	@Override
	public List<RealEstate> getRealEstates(Long propertyCertificateId) {
		List<RealEstate> list = new ArrayList<RealEstate>();
		// A null id or an unknown certificate yields an empty list that the caller can modify.
		if (null == propertyCertificateId) {
			return list;
		}

		PropertyCertificate certificate = getEntityManager().find(PropertyCertificate.class, propertyCertificateId);
		if (null != certificate) {
			if (null != certificate.getRealEstates() && !certificate.getRealEstates().isEmpty()) {
				list.addAll(certificate.getRealEstates());
			}
		}
		// Sorted by realEstateID with null IDs first; two null IDs compare as equal.
		Collections.sort(list, new Comparator<RealEstate>() {

			@Override
			public int compare(RealEstate o1, RealEstate o2) {
				if (o1.getRealEstateID() == null) {
					return o2.getRealEstateID() == null ? 0 : -1;
				} else if (o2.getRealEstateID() == null) {
					return 1;
				} else {
					return o1.getRealEstateID().compareTo(o2.getRealEstateID());
				}
			}
		});
		return list;
	}

	public List<RealEstateShare> getRealEstateShare(Long propertyCertificateId) {
		List<RealEstateShare> returnList = new ArrayList<RealEstateShare>();
		if (null == propertyCertificateId) {
			return returnList;
		}
		
		// The fetch joins load both share owners and the pledgers in the same query, and the rows
		// come ordered by ownerDescription.
		String jpql = "select reshare from RealEstateShare reshare "
				+ " left join reshare.propertyCertificate pc "
				+ " left join fetch reshare.shareOwner1 "
				+ " left join fetch reshare.shareOwner2 "
				+ " left join fetch reshare.realEstatePledgers "
				+ " where pc.id = ? order by reshare.ownerDescription ";

		// The query runs even when the certificate check below later discards its result.
		List<RealEstateShare> list = runJPQLQuery(jpql, RealEstateShare.class, propertyCertificateId);

		PropertyCertificate certificate = getEntityManager().find(PropertyCertificate.class, propertyCertificateId);
		if (null != certificate) {
			if (null != certificate.getRealEstates() && !certificate.getRealEstates().isEmpty()) {
				// Shares are returned only when the certificate has at least one real estate.
				// Otherwise the list is empty even if the query found shares.
				// The fetch join of the pledgers gives a share once per pledger, so each share is
				// kept once, in query order.
				returnList.addAll(new LinkedHashSet<RealEstateShare>(list));
			}
		}
		return returnList;
	}

	/**
	 * Identify REhypoPledgers with Partner Data
	 * 
	 * @param realEstateShare real estate share whose owners are identified
	 * @param executionContext context for saving
	 */
	public void identifyRealEstateOwner(RealEstateShare realEstateShare, MethodExecutionContext executionContext) {
		// Dispatches on the share's owner type: PE handles the first owner as a person, SJM
		// handles both owners as persons, and LE handles the first owner as an organization. Any
		// other type is ignored.
		if (realEstateShare != null) {
			PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
			if ("PE".equals(realEstateShare.getOwnerType())) {
				CadastreREShareOwnerPerson cadastreREShareOwnerPerson = (CadastreREShareOwnerPerson) realEstateShare.getShareOwner1();
				assignPerson(executionContext, partnerManager, cadastreREShareOwnerPerson);
			} else if ("LE".equals(realEstateShare.getOwnerType())) {
				CadastreREShareOwnerOrganization cadastreREShareOwnerOrganization = (CadastreREShareOwnerOrganization) realEstateShare.getShareOwner1();
				// Owners without a registration number, or whose number ends with 9999, are
				// skipped.
				if (cadastreREShareOwnerOrganization != null && cadastreREShareOwnerOrganization.getRegistrationNumber() != null && !cadastreREShareOwnerOrganization.getRegistrationNumber().endsWith("9999")) {
					// A locally known organization is set on every pledger of the owner's first
					// share and saved; otherwise a client search runs, and only a single hit is
					// used.
					Organization organizationToAssign = partnerManager.findOrganizationByRegistrationNumber(cadastreREShareOwnerOrganization.getRegistrationNumber());
					if (organizationToAssign != null) {
						Set<RealEstatePledger> realEstatePledgers = getRealEstatePledgers(cadastreREShareOwnerOrganization);
						if (realEstatePledgers != null) {
							for (RealEstatePledger realEstatePledger : realEstatePledgers) {
								realEstatePledger.setPartner(organizationToAssign);
								getCrudManager().save(realEstatePledger, executionContext);
							}
						}
					} else {
						List<PartnerSearch> searchResult = partnerManager.searchOrganizationClients(PartnerManager.SearchOrganizationBy.REGISTRATION_NUMBER, cadastreREShareOwnerOrganization.getRegistrationNumber());
						
						if (validResult(searchResult)) {
							assignPartner(executionContext, cadastreREShareOwnerOrganization, searchResult);
						}
					}
				}

			} else if ("SJM".equals(realEstateShare.getOwnerType())) {
				CadastreREShareOwnerPerson cadastreREShareOwnerPerson1 = (CadastreREShareOwnerPerson) realEstateShare.getShareOwner1();
				CadastreREShareOwnerPerson cadastreREShareOwnerPerson2 = (CadastreREShareOwnerPerson) realEstateShare.getShareOwner2();
				assignPerson(executionContext, partnerManager, cadastreREShareOwnerPerson1);
				assignPerson(executionContext, partnerManager, cadastreREShareOwnerPerson2);
			}

		}
	}

	private void assignPerson(MethodExecutionContext executionContext, PartnerManager partnerManager, CadastreREShareOwnerPerson cadastreREShareOwnerPerson) {
		// Owners without a personal id, or whose id ends with 9999, are skipped, just as for
		// organizations.
		if (cadastreREShareOwnerPerson != null && cadastreREShareOwnerPerson.getPersonalId() != null
				&& !cadastreREShareOwnerPerson.getPersonalId().endsWith("9999")) {
			Person personToAssign = partnerManager.findPersonByPersonalId(cadastreREShareOwnerPerson.getPersonalId());
			if (personToAssign != null) {
				Set<RealEstatePledger> realEstatePledgers = getRealEstatePledgers(cadastreREShareOwnerPerson);
				if (realEstatePledgers != null) {
					// A locally found person is passed through loadOutdatedClientData, and the
					// partner it returns, rather than the person found, is set on each pledger.
					Partner partner = EJBHelper.getInstance().getEjb(PartnerManager.class).loadOutdatedClientData(personToAssign, executionContext);
					for (RealEstatePledger realEstatePledger : realEstatePledgers) {
						realEstatePledger.setPartner(partner);
						getCrudManager().save(realEstatePledger, executionContext);
					}
				}
			} else {

				// With no local person, a client search by personal id runs, and the pledgers are
				// assigned only when it returns exactly one match.
				List<PartnerSearch> searchResult = partnerManager.searchPersonClients(PartnerManager.SearchPersonBy.BIRTH_NUMBER, cadastreREShareOwnerPerson.getPersonalId());
				if (validResult(searchResult)) {
					assignPartner(executionContext, cadastreREShareOwnerPerson, searchResult);
				}
			}
		}
	}

	private boolean validResult(List<PartnerSearch> searchResult) {
		// Exactly one hit is required; zero or several matches leave the pledgers unassigned.
		return searchResult != null && searchResult.size() == 1;
	}

	private Set<RealEstatePledger> getRealEstatePledgers(CadastreRealEstateShareOwner owner) {
		// Pledgers come from the share in which the owner is the first owner.
		return owner.getRealEstateShare1().getRealEstatePledgers();
	}

	private void assignPartner(MethodExecutionContext executionContext, CadastreRealEstateShareOwner cadastreREShareOwner, List<PartnerSearch> searchResult) {

		PartnerSearch partnerSearch = searchResult.get(0);
		// Builds a new partner of the class the search reports, sets only its cluid, and lets
		// loadClientData fill in the rest.
		Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
		partner.setCluid(partnerSearch.getCluid());
		partner = EJBHelper.getInstance().getEjb(PartnerManager.class).loadClientData(partner, executionContext);
		Set<RealEstatePledger> realEstatePledgers = getRealEstatePledgers(cadastreREShareOwner);
		if (realEstatePledgers != null) {
			for (RealEstatePledger realEstatePledger : realEstatePledgers) {
				realEstatePledger.setPartner(partner);
				// Unlike the locally found path, this one recalculates each pledger's description
				// before saving it.
				descriptionManager.calculateDescription(realEstatePledger);
				getCrudManager().save(realEstatePledger, executionContext);
			}
		}
		
		// Each cadastre address takes the fields of the partner's postal contact with the same
		// address type; when several contacts match, the last one in iteration order wins.
		Set<CadastreREOwnerPostalAddress> ownerPostalAddress = cadastreREShareOwner.getPostalAddresses();
		for (CadastreREOwnerPostalAddress cadastreREOwnerPostalAddress : ownerPostalAddress) {
			for (Contact contact : partner.getContacts()) {  
				if (contact instanceof PostalAddress && ((PostalAddress) contact).getAddressType().equals(cadastreREOwnerPostalAddress.getAddressType())) {
					cadastreREOwnerPostalAddress.setBuildingNumber(((PostalAddress) contact).getBuildingNumber());
					cadastreREOwnerPostalAddress.setCity(((PostalAddress) contact).getCity());
					cadastreREOwnerPostalAddress.setCountry(((PostalAddress) contact).getCountry());
					cadastreREOwnerPostalAddress.setRegistryBuildingNumber(((PostalAddress) contact).getRegistryBuildingNumber());
					cadastreREOwnerPostalAddress.setStreet(((PostalAddress) contact).getStreet());
					cadastreREOwnerPostalAddress.setZipCode(((PostalAddress) contact).getZipCode());
					cadastreREOwnerPostalAddress.setCityPart(((PostalAddress) contact).getCityPart());
				}
			}
		}
	}

	@Override
	public PropertyCertificate getPropertyCertificate(PropertyCertificate propertyCertificate) {
		// Only a certificate that has an id is looked up; otherwise the result is null.
		if (null != propertyCertificate && null != propertyCertificate.getId()) {
			return getPropertyCertificate(propertyCertificate.getId());
		}
		return null;
	}

	public PropertyCertificate getPropertyCertificate(Long propertyCertificateId) {
		if (null == propertyCertificateId) {
			return null;
		}
		return find(PropertyCertificate.class, propertyCertificateId);
	}

	public List<PropertyCertificateEntry> getPropertyCertificateEntries(PropertyCertificate propertyCertificate) {
		if (null != propertyCertificate && null != propertyCertificate.getId()) {
			return getPropertyCertificateEntries(propertyCertificate.getId());
		}
		return new ArrayList<PropertyCertificateEntry>();
	}

	public List<PropertyCertificateEntry> getPropertyCertificateEntries(Long propertyCertificateId) {
		if (null == propertyCertificateId) {
			return new ArrayList<PropertyCertificateEntry>();
		}
		// The third-party pledge is fetched together with the entries, so it can be read without
		// further loading.
		String jpql = "select entry from PropertyCertificateEntry entry left join fetch entry.thirdPartyPledge where entry.propertyCertificate.id = ?";
		List<PropertyCertificateEntry> list = runJPQLQuery(jpql, PropertyCertificateEntry.class, propertyCertificateId);

		// Sorted by section, with null entries and entries without a section placed last.
		Collections.sort(list, new Comparator<PropertyCertificateEntry>() {

			@Override
			public int compare(PropertyCertificateEntry o1, PropertyCertificateEntry o2) {

				if (null == o1 && null == o2) {
					return 0;
				}
				if (null == o1) {
					return 1;
				}
				if (null == o2) {
					return -1;
				}

				if (null == o1.getSection() && null == o2.getSection()) {
					return 0;
				}
				if (null == o1.getSection()) {
					return 1;
				}
				if (null == o2.getSection()) {
					return -1;
				}

				return o1.getSection().compareTo(o2.getSection());
			}
		});

		return list;
	}

	public List<RealEstatePledger> getAllRealEstatePledgers(Long propertyCertificateId) {

		// distinct removes the duplicates that come from joining through several asset items, so a
		// pledger linked through two items appears once.
		String jpql = "select distinct pledger from PropertyCertificate pc "
				+ " inner join pc.realEstateAssetItems reasset "
				+ " inner join reasset.realEstatePledgers pledger "
				+ " left join fetch pledger.cadastreREShare "
				+ " left join fetch pledger.partner "
				+ " where pc.id = ? order by pledger.pledgerDescription ";

		return runJPQLQuery(jpql, RealEstatePledger.class, propertyCertificateId);
	}

	public PropertyCertificate getPropertyCertificateWithLoadedFU(PropertyCertificate propertyCertificate) {

		String jpql = " select pc from PropertyCertificate pc left join fetch pc.functionalUnit where pc.id = ? ";
		// The caller's object is returned with its unit replaced by the one fetched, not the
		// managed instance.
		PropertyCertificate loadedPc = runJPQLQueryWithSingleResult(jpql, PropertyCertificate.class, propertyCertificate.getId());
		propertyCertificate.setFunctionalUnit(loadedPc.getFunctionalUnit());

		return propertyCertificate;
	}

	public Partner getPartnerForPC(Long propertyCertificateId) {

		// Resolves the DMS owner of the certificate's document through inner joins, so a
		// certificate without a document or owner matches no row.
		String jpql = "select partner from PropertyCertificate pc "
				+ "inner join pc.document doc "
				+ "inner join doc.ownerInDms partner "
				+ "where pc.id = ?";

		return runJPQLQueryWithSingleResult(jpql, Partner.class, propertyCertificateId);
	}

	public PropertyCertificate loadFunctionalUnit(PropertyCertificate pc) {
		// A certificate without an id is rejected; unlike the previous method, this returns the
		// loaded certificate itself.
		if (pc.getId() == null) {
			throw new IllegalArgumentException("No PC id given.");
		}

		String jpql = "select pc from PropertyCertificate pc "
				+ "left join fetch pc.functionalUnit "
				+ "where pc.id = ? ";

		return runJPQLQueryWithSingleResult(jpql, PropertyCertificate.class, pc.getId());
	}

	public DownloadNewVersionChanges getDownloadNewVersionChanges(String guid, FunctionalUnit fu, User user, String cadastreTerritory, Integer ownershipCertificateNumber, Long oldPCID) {
		// The old id makes the download run checkNewVersion instead of the duplicity check; the
		// new document is not saved here, only linked to its certificate for the comparison.
		PropertyCertificateDocument document = downloadPropertyCertificate(oldPCID, guid, fu, user, cadastreTerritory, ownershipCertificateNumber, new MethodExecutionContext(user.getId()));
		if (document == null) {
			return null;
		}
		
		PropertyCertificate oldPC = find(PropertyCertificate.class, oldPCID);
		PropertyCertificate newPC = document.getPropertyCertificate();
		newPC.setDocument(document);
		
		return downloadNewVersionManager.getChanges(oldPC, newPC);
	}

	public void executeDownloadNewVersionChanges(DownloadNewVersionChanges changes, User user) {
		// Applies the change set with a fresh context created for the user.
		downloadNewVersionManager.executeChanges(changes, new MethodExecutionContext(user.getId()));
	}

	public PropertyCertificateDocument getPropertyCertificateDocument(String guid, FunctionalUnit fu, User user, String cadastreTerritory, Integer ownershipCertificateNumber, Long oldPCID) {

		MethodExecutionContext ctx = new MethodExecutionContext(user.getId());
		// A null oldPCID gives a duplicity-checked first download, while an old id makes it a
		// version check.
		PropertyCertificateDocument document = downloadPropertyCertificate(oldPCID, guid, fu, user, cadastreTerritory, ownershipCertificateNumber, ctx);

		if (document != null) {
			// After the save, the unit is reloaded with its certificates so that its description
			// is recalculated over the new set before the unit is saved.
			document = pcUtils.savePropertyCertificateDocument(document, user, ctx);
			String jpql = "select distinct fu from FunctionalUnit fu "
					+ "left join fetch fu.propertyCertificates "
					+ "where fu.id = ?";

			FunctionalUnit functionalUnit = runJPQLQueryWithSingleResult(jpql, FunctionalUnit.class, fu.getId());
			descriptionManager.calculateDescription(functionalUnit);
			save((AuditedEntity) functionalUnit, ctx);
		}

		return document;
	}

	public List<RealEstateAssetItem> getItemsStillOnOldPc(Long pcId) {
		

		// Collects the asset items of the certificate's unit that are still linked to an Outdated
		// certificate with the same number and territory, compared case-insensitively.
		PropertyCertificate propertyCertificate = find(PropertyCertificate.class, pcId);
		List<RealEstateAssetItem> result = new ArrayList<RealEstateAssetItem>();
		Set<CollateralAssetItem> items = propertyCertificate.getFunctionalUnit().getAssetItems();
		for (CollateralAssetItem item : items) {
			// Each asset item of the unit is treated as a RealEstateAssetItem.
			RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) item;
			PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
			if (pc != null
					&& pc.getOwnershipCertificateNumber().equalsIgnoreCase(propertyCertificate.getOwnershipCertificateNumber())
					&& pc.getCadastreTerritory().equalsIgnoreCase(propertyCertificate.getCadastreTerritory())
					&& pc.getState().equalsIgnoreCase("Outdated")
					) {
				result.add(realEstateAssetItem);
			}
		}
		

		return result;
	}
	
	/** 
	 * Validate the PC delete with before delete rule
	 * 
	 * @param pc - PropertyCertificate
	 * @return List of the ValidationResults
	 */
	public List<ValidationResult> validateDeletePC(PropertyCertificate pc, MethodExecutionContext executionContext) {
		// Fires the beforeDelete rule on the reloaded certificate; an empty result list means
		// deletion may proceed.
		WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
		pc = find(PropertyCertificate.class, pc.getId());
		return (List<ValidationResult>)ruleExecutor.fireRule("beforeDelete", pc, ruleFiringContext);
	}
	/** 
	 * Remove the PC und all including entities
	 * 
	 * @param pc - PropertyCertificate
	 */
	public void deletePC(PropertyCertificate pc, MethodExecutionContext executionContext) {
		deletePC(pc, executionContext, false);
	}

	private void deletePC(PropertyCertificate pc, MethodExecutionContext executionContext, boolean isEOD) {
		if (pc == null) {
			return;
		}
		
		// For the isEOD case a failed validation is only logged and the certificate is kept;
		// otherwise the validation results are thrown.
		List<ValidationResult> validationResults = validateDeletePC(pc, executionContext);
		if (validationResults.isEmpty()) {
			deletePCWithoutValidation(pc, executionContext);
		} else {
			if (!isEOD) {
				throw new hu.appello.webdp.model.validation.ValidationException(validationResults);
			} else {
				logger.info("Outdated property certificate ("+ pc.getId() +") cannot be deleted!");
			}
		}
	}
	/**
	 * Remove the PC und all including entities by pc id
	 * 
	 * @param propertyCertificateId
	 * @param executionContext
	 * @param isEOD - true if the PC is deleted from EOD
	 */
	public void deletePC(Long propertyCertificateId, MethodExecutionContext executionContext, boolean isEOD) {
		if (propertyCertificateId == null) {
			return;
		}
		
		PropertyCertificate pc = find(PropertyCertificate.class, propertyCertificateId);
		deletePC(pc, executionContext, isEOD);
	}

	/**
	 * Follows relationships in both directions, and keeps only related estates that have no
	 * certificate of their own.
	 */
	private Collection<RealEstate> getRelatedRealEstates(RealEstate realEstate) {
		Set<RealEstate> ret = new HashSet<RealEstate>();
		for (RealEstateRelationship relationship: realEstate.getRealEstateRelFrom()) {
			RealEstate relatedRealEstate = relationship.getRealEstateTo();
			if (relatedRealEstate != null && relatedRealEstate.getPropertyCertificate() == null) {
				ret.add(relatedRealEstate);
			}
		}
		for (RealEstateRelationship relationship: realEstate.getRealEstateRelTo()) {
			RealEstate relatedRealEstate = relationship.getRealEstateFrom();
			if (relatedRealEstate != null && relatedRealEstate.getPropertyCertificate() == null) {
				ret.add(relatedRealEstate);
			}
		}
		return ret;
	}
	
	/**
	 * Only outgoing relationships from the asset item are followed.
	 */
	private Collection<RealEstate> getRelatedRealEstatesForAssetItem(RealEstateAssetItem realEstateAssetItem) {
		Set<RealEstate> ret = new HashSet<RealEstate>();
		for (RealEstateRelationshipREAI relationship: realEstateAssetItem.getRealEstateRelFrom()) {
			RealEstate relatedRealEstate = relationship.getRealEstateTo();
			if (relatedRealEstate != null && relatedRealEstate.getPropertyCertificate() == null) {
				ret.add(relatedRealEstate);
			}
		}
		return ret;
	}
	/**
	 * Depth-first walk in which processedRealEstates is both the visited set and the result, so
	 * cycles end; for example, A related to B related to A adds A and B once each. The estates
	 * passed in are added themselves, even those with a certificate.
	 */
	private void getAllRelatedRealEstates(Collection<RealEstate> newlyFoundRealEstates, Collection<RealEstate> processedRealEstates) {
		for (RealEstate realEstate : newlyFoundRealEstates) {
			if (!processedRealEstates.contains(realEstate)) {
				processedRealEstates.add(realEstate);
				getAllRelatedRealEstates(getRelatedRealEstates(realEstate), processedRealEstates);
			}
		}
	}

	private void getAllRelatedRealEstatesByAssetItems(Collection<RealEstateAssetItem> newlyFoundRealEstateAssetItems, Collection<RealEstate> processedRealEstates) {
		for (RealEstateAssetItem realEstateAssetItem : newlyFoundRealEstateAssetItems) {
			getAllRelatedRealEstates(getRelatedRealEstatesForAssetItem(realEstateAssetItem), processedRealEstates);
		}
	}

	private void getAllRelatedRealEstatesByPCEntries(Collection<PropertyCertificateEntry> entries, Collection<RealEstate> processedRealEstates) {
		if (entries != null) {
			for (PropertyCertificateEntry entry : entries) {
				getAllRelatedRealEstates(entry.getRealEstates(), processedRealEstates);
			}
		}
	}
	/**
	 * Unlink all relationships of the given real estate
	 * 
	 * @param estate - RealEstate
	 */
	private void unlinkRealEstateRelations(RealEstate estate) {
		// Iterates over a copy so the live collection can be changed inside the loop; the estate
		// loses each relationship, and each relationship loses its pointer to the estate.
		for (RealEstateRelationship relation : FluentIterable.from(estate.getRealEstateRelFrom()).toList()) {
			estate.getRealEstateRelFrom().remove(relation);
			relation.setRealEstateFrom(null);
		}
		for (RealEstateRelationship relation : FluentIterable.from(estate.getRealEstateRelTo()).toList()) {
			estate.getRealEstateRelTo().remove(relation);
			relation.setRealEstateTo(null);
		}
		for (RealEstateRelationshipREAI relation : FluentIterable.from(estate.getRealEstateReaiRelTo()).toList()) {
			estate.getRealEstateReaiRelTo().remove(relation);
			relation.setRealEstateTo(null);
		}
	}
	/**
	 * Remove the PC Entry
	 * 
	 * @param entry - PropertyCertificateEntry
	 * @param executionContext - MethodExecutionContext
	 */
	private void removePropertyCertificateEntry(PropertyCertificateEntry entry, MethodExecutionContext executionContext) {
		if (entry == null) {
			return;
		}
		
		// The entry can be reached both from real estates and from the certificate, so the deleted
		// flag stops a second delete while links are cleared again harmlessly.
		if (entry.getPropertyCertificate() != null && entry.getPropertyCertificate().getPropertyCertEntries() != null) {
			entry.getPropertyCertificate().getPropertyCertEntries().remove(entry);
		}
		entry.setPropertyCertificate(null);
		
		removeThirdPartyPledge(entry.getThirdPartyPledge(), executionContext);
		
		entry.getRealEstates().clear();
		
		if (!Boolean.TRUE.equals(entry.isDeleted())) {
			entry.setDeleted(true);
			delete(entry, executionContext);
		}
	}
	/**
	 * Remove the PC Entry by Real Estate
	 * 
	 * @param estate - RealEstate
	 * @param executionContext - MethodExecutionContext
	 */
	private void removePropertyCertificateEntry(RealEstate estate, MethodExecutionContext executionContext) {
		// The entries are copied and the estate's list is cleared first, so each entry is removed
		// while the estate no longer refers to it.
		List<PropertyCertificateEntry> entries = FluentIterable.from(estate.getPropertyCertEntries()).toList();
		estate.getPropertyCertEntries().clear();
		for (PropertyCertificateEntry entry : entries) {
			removePropertyCertificateEntry(entry, executionContext);
		}
	}
	/** 
	 * Remove ThirdPartyPledge relations too
	 * 
	 * @param tpPledge - ThirdPartyPledge
	 * @param executionContext - MethodExecutionContext
	 */
	private void removeThirdPartyPledge(ThirdPartyPledge tpPledge, MethodExecutionContext executionContext) {
		if (tpPledge == null) {
			return;
		}
		// Clears the links to the entry, the collateral asset and the pledger on both sides before
		// the pledge is deleted.
		if (tpPledge.getPropertyCertificateEntry() != null) {
			tpPledge.getPropertyCertificateEntry().setThirdPartyPledge(null);
		}
		tpPledge.setPropertyCertificateEntry(null);
		
		if (tpPledge.getCollateralAsset() != null && tpPledge.getCollateralAsset().getThirdPartyPledges() != null) {
			tpPledge.getCollateralAsset().getThirdPartyPledges().remove(tpPledge);
		}
		tpPledge.setCollateralAsset(null);
		
		if (tpPledge.getThirdPartyPledger() != null) {
			tpPledge.getThirdPartyPledger().setThirdPartyPledge(null);
			tpPledge.setThirdPartyPledger(null);
		}
		tpPledge.setThirdPartyPledger(null);
		
		delete(tpPledge, executionContext);
	}
	/** 
	 * Remove the RealEstateShare
	 * 
	 * @param share - RealEstateShare
	 * @param executionContext - MethodExecutionContext
	 */
	private void removeRealEstateShare(RealEstateShare share, MethodExecutionContext executionContext) {
		if (share == null) {
			return;
		}
		
		// Pledgers are kept but lose their share reference; both owners are unlinked from the
		// share and deleted, and then the share itself is deleted.
		for (RealEstatePledger pledger : share.getRealEstatePledgers()) {
			pledger.setCadastreREShare(null);
		}
		
		CadastreRealEstateShareOwner cadastreShareOwner1 = share.getShareOwner1();
		CadastreRealEstateShareOwner cadastreShareOwner2 = share.getShareOwner2();
		
		if (cadastreShareOwner1 != null) {
			cadastreShareOwner1.setRealEstateShare1(null);
			cadastreShareOwner1.setRealEstateShare2(null);
			share.setShareOwner1(null);
			delete(cadastreShareOwner1, executionContext);
		}
		
		if (cadastreShareOwner2 != null) {
			cadastreShareOwner2.setRealEstateShare1(null);
			cadastreShareOwner2.setRealEstateShare2(null);
			share.setShareOwner2(null);
			delete(cadastreShareOwner2, executionContext);
		}
		
		share.setPropertyCertificate(null);
		delete(share, executionContext);
	}
	/** 
	 * Remove records related to PC, PropertyCertificateEntry, RealEstate and RealEstateAssetItem
	 * 
	 * @param pc - PropertyCertificate
	 * @param executionContext - MethodExecutionContext
	 */
	@Override
	public void deletePCWithoutValidation(PropertyCertificate pc, MethodExecutionContext executionContext) {
		// Works on the managed instance so that the lazy collections can be walked; an unknown id
		// ends the method quietly.
		pc = find(PropertyCertificate.class, pc.getId());
		
		if (pc == null) {
			return;
		}
		
		
		// The document is removed from each asset's document list, over a copied set, and all of
		// its links are cleared before it is deleted.
		if (pc.getDocument() != null) {
			for (CollateralAsset asset : FluentIterable.from(pc.getDocument().getAssets()).toSet()) {
				asset.getDocuments().remove(pc.getDocument());
				save(asset, executionContext);
			}
			
			PropertyCertificateDocument pcDocument = pc.getDocument();
			pc.setDocument(null);
			pcDocument.setInsurance(null);
			pcDocument.getAssets().clear();
			pcDocument.getCollaterals().clear();
			pcDocument.setPropertyCertificate(null);
			pcDocument.setOwnerInDms(null);
			delete(pcDocument, executionContext);
		}
		
		// Each share is taken out through the iterator before its cleanup, so the certificate's
		// collection no longer refers to it.
		Iterator<RealEstateShare> shareIterator = pc.getRealEstateShares().iterator();
		while (shareIterator.hasNext()) {
			RealEstateShare share = shareIterator.next();
			shareIterator.remove();
			removeRealEstateShare(share, executionContext);
		}
		pc.getRealEstateShares().clear();
		
		FunctionalUnit functionalUnit = pc.getFunctionalUnit();
		
		// Initializes the lazy collection before the walk. The collected set holds the
		// certificate's own estates, the estates of its entries, and every estate without a
		// certificate reachable from these or from its asset items.
		Hibernate.initialize(pc.getRealEstates());
		Set<RealEstate> nonRootRealEstates = new HashSet<RealEstate>();
		getAllRelatedRealEstates(pc.getRealEstates(), nonRootRealEstates);
		getAllRelatedRealEstatesByAssetItems(pc.getRealEstateAssetItems(), nonRootRealEstates);
		getAllRelatedRealEstatesByPCEntries(pc.getPropertyCertEntries(), nonRootRealEstates);
		
		// Relationships are unlinked only for saved, managed estates without a certificate, but
		// every collected estate loses its entries, including the certificate's own estates.
		for (RealEstate realEstate : nonRootRealEstates) {
			if (realEstate.getId() != null && realEstate.getPropertyCertificate() == null && getEntityManager().contains(realEstate)) {
				unlinkRealEstateRelations(realEstate);
			}
			removePropertyCertificateEntry(realEstate, executionContext);
		}
		
		Iterator<PropertyCertificateEntry> entryIterator = pc.getPropertyCertEntries().iterator();
		while (entryIterator.hasNext()) {
			PropertyCertificateEntry entry = entryIterator.next();
			entryIterator.remove();
			removePropertyCertificateEntry(entry, executionContext);
			
		}
		pc.getPropertyCertEntries().clear();
		// Flushes so that the share, entry and relationship changes reach the database before the
		// standalone estates are deleted.
		getEntityManager().flush();

		// Only standalone estates are deleted here; the certificate's own estates are kept and
		// just unlinked further down.
		for (RealEstate realEstate : nonRootRealEstates) {
			if (realEstate.getId() != null && realEstate.getPropertyCertificate() == null && getEntityManager().contains(realEstate)) {
				delete(realEstate, executionContext);
			}
		}
		getEntityManager().flush();
		
		// Asset items are kept; they lose the certificate link, and the asset item manager removes
		// their real estate relationships.
		for (RealEstateAssetItem item : pc.getRealEstateAssetItems()) {
			item.setPropertyCertificate(null);
			collateralAssetItemManager.removeRealEstateAssetItemRelationships(item, executionContext);
		}
		pc.getRealEstateAssetItems().clear();
		
		for (RealEstate estate : pc.getRealEstates()) {
			estate.setPropertyCertificate(null);
		}
		pc.getRealEstates().clear();
		
		getEntityManager().flush();
		
		// The certificate is detached from its unit on both sides and flushed before it is
		// deleted.
		pc.setFunctionalUnit(null);
	
		if (CollectionUtils.isNotEmpty(functionalUnit.getPropertyCertificates())) {
			functionalUnit.getPropertyCertificates().remove(pc);
		}
		
		getEntityManager().flush();
		delete(pc, executionContext);
		
		// If no remaining certificate shares the unit's territory, the unit's location fields are
		// filled again from the oldest CREATED certificate; when none is left, they stay as they
		// were.
		if (!hasSameCadastreTerritory(functionalUnit, functionalUnit.getPropertyCertificates())) {
			PropertyCertificate propertyCertificate = getOldestActivePropertyCertificate(functionalUnit);
			
			if(propertyCertificate != null) {
				modifyEmptyValues(functionalUnit, propertyCertificate, executionContext);
			}
		}
	}
	/**
	 * Check if the FU has the same Cadastra Territory as one property certificate
	 * 
	 * @param functionalUnit - FunctionalUnit
	 * @param propertyCertificates - Set<PropertyCertificate>
	 * @return true if same Cadastra Territory else false
	 */
	private boolean hasSameCadastreTerritory(FunctionalUnit functionalUnit, Set<PropertyCertificate> propertyCertificates){

		// Scans the unit's own certificate collection and returns true at the first non-null
		// territory equal to the unit's; a null unit or a null set gives false.
		if (functionalUnit != null && propertyCertificates != null) {
			for (PropertyCertificate propertyCertificate : functionalUnit.getPropertyCertificates()) {
				
				if (propertyCertificate != null && propertyCertificate.getCadastreTerritory() != null) {
				
					if (propertyCertificate.getCadastreTerritory().equals(functionalUnit.getCadastreTerritory())) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	@Override
	public List<RealEstateAssetItem> getRealEstateAssetItems(PropertyCertificate pc) {
		List<RealEstateAssetItem> list = new ArrayList<RealEstateAssetItem>();
		if (pc == null) {
			return list;
		}
		// Reloaded by id, so an unknown id yields an empty list.
		pc = getEntityManager().find(PropertyCertificate.class, pc.getId());
		if (pc != null && pc.getRealEstateAssetItems() != null) {
			list.addAll(pc.getRealEstateAssetItems());
		}
		// Sorted by realEstateID with null IDs first.
		Collections.sort(list, new Comparator<RealEstateAssetItem>() {

			@Override
			public int compare(RealEstateAssetItem o1, RealEstateAssetItem o2) {
				if (o1.getRealEstateID() == o2.getRealEstateID()) {
					return 0;
				}
				if (o1.getRealEstateID() == null) {
					return -1;
				} else if (o2.getRealEstateID() == null) {
					return 1;
				} else {
					return o1.getRealEstateID().compareTo(o2.getRealEstateID());
				}
			}
		});
		return list;
	}

	/**
	 * Runs on a container thread, so the caller returns before the wrapper finishes; because the
	 * method is void, any exception is not passed back to the caller.
	 */
	@Asynchronous
	public void registerProposalAsync(ELNNV elnnv) {
		serviceWrapper.registerProposalAsync(elnnv);
		
	}

}
