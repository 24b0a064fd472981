/*
 * Turns a functional unit received from the reevaluation steering service into the persistent
 * model FunctionalUnit by filling an entity the caller passes in. The two-argument convert copies
 * the address data and saves the unit. It then converts and saves each ownership certificate with
 * its optional document, building two maps keyed by real-estate objectUUID: one points to the
 * certificate and one to the converted real estate. Only after all certificates are processed does
 * it walk the unit items; convertRealEstateAssetItem builds an asset item of the matching kind for
 * each, copies details from the matched real estate, links it to its certificate and attaches
 * pledgers resolved to partners through PartnerManager. Every save goes through the shared
 * CrudManager with the thread's current MethodExecutionContext.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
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
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.FunctionalUnit;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificate;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateContainer;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateDocument;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateEntries;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateEntry;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateEntryRealEstateLink;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateRef;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.ParentRealEstateRef;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Party;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateAssetItem;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstatePledge;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstatePledger;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.modeling.integration.CMSManagerBean;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this class as the converter from the service FunctionalUnit type to the model
 * FunctionalUnit entity of the same simple name, which is why both appear fully qualified in
 * signatures.
 */
@ModelConverter(sourceClass = FunctionalUnit.class, destinationClass = cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit.class)
public class CMSFunctionalUnitToFunctionalUnitConverter extends AbstractConverter implements InterfaceConverter<FunctionalUnit, cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit> {
    private static final Logger log = LoggerFactory.getLogger(CMSFunctionalUnitToFunctionalUnitConverter.class.getName());
    /**
     * SLF4J template with two placeholders, filled with the item kind name and the certificate
     * reference objectUUID when no converted real estate matches that key.
     */
    private static final String NOT_FOUND_MSG = "No RealEstate found for REAI ({})! Possibly an error in request... (uuid: {})";
    /**
     * Three-placeholder template, so its arguments are passed as an Object array: the found entity
     * id, the expected kind name and the looked-up objectUUID.
     */
    private static final String NOT_INSTANCE_OF_MSG = "RealEstate (id: {}) is not REAI ({})! Possibly an error in request... (uuid: {})";

    /**
     * Looked up once per converter instance through EJBHelper rather than injected; every entity
     * created in this class is persisted through it.
     */
    private CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    public cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit convert(FunctionalUnit source) {
        return null;
    }

    /**
     * Fills the caller's fu in place and persists it along with its certificates, documents, asset
     * items, relationships and pledgers; the caller must supply an entity whose
     * getPropertyCertificates, getAssetItems and getRealEstatePledgers collections are non-null,
     * because they are added to directly.
     */
    public void convert(FunctionalUnit fuRequest, cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit fu) {
        // Precondition: at least one certificate container must be present; both a null wrapper
        // and an empty list end the conversion with a business error carrying the unit's source
        // asset id, before anything is saved.
        if (fuRequest.getOwnershipCertificates() == null || fuRequest.getOwnershipCertificates().getOwnershipCertificate().isEmpty())
            throw CMSManagerBean.BusinessErrorException.createException("NO_OWNERHIP_CERTIFICATE_PROVIDED", fu.getSourceAssetIdInRequest());

        // Country and cadastre territory are translated through the CDM code table map; a null
        // input skips the lookup and stores null on the unit.
        String country = null, cadastreTerritory = null;
        if (fuRequest.getCountry() != null)
            country = getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_Country", fuRequest.getCountry());
        if (fuRequest.getCadastreTerritory() != null)
            cadastreTerritory = getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_CadastreTerritory", fuRequest.getCadastreTerritory());

        fu.setUnderConstruction(fuRequest.isUnderConstruction());
        fu.setCadastreTerritory(cadastreTerritory);
        fu.setRegion(fuRequest.getRegion());
        fu.setCountry(country);
        fu.setStreet(fuRequest.getStreet());
        fu.setBuildingNumber(fuRequest.getBuildingNumber());
        fu.setRegistryBuildingNumber(fuRequest.getRegistryBuildingNumber());
        fu.setZipCode(fuRequest.getZipCode());
        fu.setCity(fuRequest.getCity());
        fu.setAssetId("TEMP_FU");
        fu.setState("modeled");

        // The unit is saved before any certificate, document or asset item that points back to it
        // is created and saved below.
        crudManager.save(fu, MethodExecutionContextTreadLocal.get());

        // pcMap sends a real-estate objectUUID to the certificate that lists it; reMap sends it to
        // the converted real-estate entity. Both are read later by convertRealEstateAssetItem
        // using the item's certificate reference objectUUID, and with HashMap semantics a UUID
        // listed by two certificates ends up pointing to the later one.
        Map<String, PropertyCertificate> pcMap = Maps.newHashMap();
        Map<String, RealEstate> reMap = Maps.newHashMap();

        for (OwnershipCertificateContainer container : fuRequest.getOwnershipCertificates().getOwnershipCertificate()) {
            OwnershipCertificate ownershipCertificate = container.getOwnershipCertificateData();

            // The certificate conversion is delegated to the shared ModelConversationHandler; the
            // real estates read back from cert below come from that conversion, not from the raw
            // request.
            PropertyCertificate cert = ModelConversationHandler.getInstance().convert(ownershipCertificate, PropertyCertificate.class);
            OwnershipCertificateEntries ownershipCertificateEntries = ownershipCertificate.getOwnershipCertificateEntries();
            // map every real estate referenced by the certificate to that certificate
            if (ownershipCertificate.getNonRootRealEstates() != null) {
                for (cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate : ownershipCertificate.getNonRootRealEstates().getRealEstate()) {
                    pcMap.put(realEstate.getObjectUUID(), cert);
                }
            }
            // Unlike the non-root list above, the entries list is read without a null check, so
            // every certificate in the request is expected to carry it.
            for (OwnershipCertificateEntry ownershipCertificateEntry : ownershipCertificateEntries.getOwnershipCertificateEntry()) {
                if (ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks() != null) {
                    for (OwnershipCertificateEntryRealEstateLink link : ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks()
                            .getOwnershipCertificateEntryRealEstateLink()) {
                        pcMap.put(link.getRealEstate().getObjectUUID(), cert);
                    }
                }
            }

            // Links the certificate and the unit in both directions before the certificate is
            // given base fields and saved.
            cert.setFunctionalUnit(fu);
            fu.getPropertyCertificates().add(cert);

            EntityUtil.setBaseFields(cert);
            crudManager.save(cert, MethodExecutionContextTreadLocal.get());

            // Back-fills the owning certificate on each converted real estate and indexes it by
            // objectUUID so asset items can find it after the loop.
            for (RealEstate realEstate : cert.getRealEstates()) {
                realEstate.setPropertyCertificate(cert);
                reMap.put(realEstate.getObjectUUID(), realEstate);
            }

            // The document is optional; when present its repository code is mapped through the CDM
            // table (null stays null) and it is saved after the certificate it refers to, with
            // both sides of the one-to-one link set.
            if (container.getOwnershipCertificateDocument() != null) {
                OwnershipCertificateDocument docRequest = container.getOwnershipCertificateDocument();
                String docRepo = (docRequest.getDocumentRepository() != null) ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_DocumentRepository", docRequest.getDocumentRepository()) : null;

                PropertyCertificateDocument doc = new PropertyCertificateDocument();
                EntityUtil.setBaseFields(doc);
                doc.setDocumentId(docRequest.getDocumentId());
                doc.setDocumentRepository(docRepo);
                doc.setPropertyCertificate(cert);
                cert.setDocument(doc);
                crudManager.save(doc, MethodExecutionContextTreadLocal.get());
            }
        }

        // Items run only after every certificate is done, so an item may reference a real estate
        // from any certificate in the request, not just the preceding ones.
        if (fuRequest.getFunctionalUnitItems() != null) {

            for (RealEstateAssetItem reai : fuRequest.getFunctionalUnitItems().getFunctionalUnitItem()) {
                convertRealEstateAssetItem(reai, fu, reMap, pcMap);
            }
        }

        fu.setRegion(fuRequest.getRegion());
        fu.setUnderConstruction(fuRequest.isUnderConstruction());
        // The request carries coordinates as doubles; BigDecimal.valueOf uses the double's
        // shortest decimal string, so 50.08 is stored as 50.08 rather than its binary expansion.
        if (fuRequest.getGpslocation() != null) {
            fu.setLatitude(BigDecimal.valueOf(fuRequest.getGpslocation().getLatitude()));
            fu.setLongitude(BigDecimal.valueOf(fuRequest.getGpslocation().getLongtitude()));
        }
        // This overload takes the entity and property name instead of a code table name; the
        // result is applied only when non-null, so a failed or missing mapping leaves the unit's
        // existing utilizationFu value in place.
        String uFu = getMappedCodeValue(CodeTableMapSystem.CDM, fu, "utilizationFu", fuRequest.getUtilizationFu());
        if (uFu != null)
            fu.setUtilizationFu(uFu);
    }

    /**
     * Handles one item: the first matching branch wins, checked in the order building, building
     * unit, construction right, lot, non-existent building, non-existent building unit, planned
     * lot, non-registered. The first four also need a certificate reference, otherwise checking
     * falls through to the next kind. If no kind matches, nothing is created or saved.
     */
    private void convertRealEstateAssetItem(RealEstateAssetItem reai, cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit fu, Map<String, RealEstate> reMap, Map<String, PropertyCertificate> pcMap) {

        cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem realEstateAssetItem = null;
        OwnershipCertificateRef certRef = null;
        // Holds at most the single item built in this call, so the pledge loop further down runs
        // its outer loop once or not at all.
        List<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem> savedAssetItems = Lists.newArrayList();

        // certRef is assigned inside the condition and stays non-null only when one of the four
        // registered kinds is taken, which is what later decides whether the item is linked to a
        // certificate.
        if (reai.getBuilding() != null && ((certRef = reai.getBuilding().getOwnershipCertificateRef()) != null)) {

            BuildingREAI bREAI = new BuildingREAI();
            realEstateAssetItem = bREAI;
            // The item is created, attached to the unit and saved before its details are copied,
            // so it stays on the unit even if the lookup below fails and the method returns early.
            saveREAI(bREAI, fu);

            // The lookup key is the certificate reference's objectUUID. A missing or wrongly typed
            // match is logged, with the kind name filling the type placeholder, and the item is
            // left without real-estate details.
            RealEstate reObj = reMap.get(certRef.getObjectUUID());
            if (reObj == null) {
                log.error(NOT_FOUND_MSG, "Building", certRef.getObjectUUID());
            } else if (!(reObj instanceof Building)) {
                log.error(NOT_INSTANCE_OF_MSG, new Object[]{reObj.getId(), "Building", certRef.getObjectUUID()});
            }
            // Covers both the missing case (instanceof is false for null) and the wrong-type case;
            // returning here also skips the certificate link and every pledger for this item.
            if (!(reObj instanceof Building))
                return;

            Building bRE = (Building) reObj;

            bREAI.setBuildingCondition(bRE.getBuildingCondition());
            bREAI.setBuildingPurpose(bRE.getBuildingPurpose());
            bREAI.setCadastreTerritory(bRE.getCadastreTerritory());
            bREAI.setDescription(bRE.getDescription());
            bREAI.setIsSealed(bRE.getIsSealed());
            bREAI.setOwnershipCertificateNumber(bRE.getOwnershipCertificateNumber());
            bREAI.setRealEstateID(bRE.getRealEstateID());
            bREAI.setRealEstateType(bRE.getRealEstateType());
            bREAI.setPropertyCertificate(bRE.getPropertyCertificate());
            bREAI.setCadastreBuildingNumber(bRE.getCadastreBuildingNumber());
            bREAI.setCadastreBuildingType(bRE.getCadastreBuildingType());
            bREAI.setCadastreCityPart(bRE.getCadastreCityPart());
            bREAI.setCadastreBuildingUsage(bRE.getCadastreBuildingUsage());
            bREAI.setOrderNumber(bRE.getOrderNumber());

            // Each outgoing relationship of the matched real estate is mirrored as a relationship
            // starting at the new item, keeping the same target, type and part-of flag.
            if (bRE.getRealEstateRelFrom() != null) {
                for (RealEstateRelationship rer : bRE.getRealEstateRelFrom()) {
                    createREAIRelationShip(realEstateAssetItem, rer);
                }
            }

        } else if (reai.getBuildingUnit() != null && ((certRef = reai.getBuildingUnit().getOwnershipCertificateRef()) != null)) {

            // Same pattern as the building branch: save first, look up by the reference
            // objectUUID, return on a missing or wrongly typed match, then copy the unit's fields
            // including its co-ownership share.
            BuildingUnitREAI buREAI = new BuildingUnitREAI();
            realEstateAssetItem = buREAI;
            saveREAI(buREAI, fu);

            RealEstate reObj = reMap.get(certRef.getObjectUUID());
            if (reObj == null) {
                log.error(NOT_FOUND_MSG, "BuildingUnit", certRef.getObjectUUID());
            } else if (!(reObj instanceof BuildingUnit)) {
                log.error(NOT_INSTANCE_OF_MSG, new Object[]{reObj.getId(), "BuildingUnit", certRef.getObjectUUID()});
            }
            if (!(reObj instanceof BuildingUnit))
                return;

            BuildingUnit buRE = (BuildingUnit) reObj;

            buREAI.setCadastreBuildingNumber(buRE.getCadastreBuildingNumber());
            buREAI.setCadastreBuildingUnitNumber(buRE.getCadastreBuildingUnitNumber());
            buREAI.setCadastreBuildingUnitType(buRE.getCadastreBuildingUnitType());
            buREAI.setCadastreBuildingUnitUsage(buRE.getCadastreBuildingUnitUsage());
            buREAI.setCoownershipShare(buRE.getCoownershipShare());
            buREAI.setPropertyCertificate(buRE.getPropertyCertificate());
            buREAI.setBuildingCondition(buRE.getBuildingCondition());
            buREAI.setBuildingPurpose(buRE.getBuildingPurpose());
            buREAI.setCadastreTerritory(buRE.getCadastreTerritory());
            buREAI.setDescription(buRE.getDescription());
            buREAI.setIsSealed(buRE.getIsSealed());
            buREAI.setOwnershipCertificateNumber(buRE.getOwnershipCertificateNumber());
            buREAI.setRealEstateID(buRE.getRealEstateID());
            buREAI.setRealEstateType(buRE.getRealEstateType());
            buREAI.setOrderNumber(buRE.getOrderNumber());

            if (buRE.getRealEstateRelFrom() != null) {
                for (RealEstateRelationship rer : buRE.getRealEstateRelFrom()) {
                    createREAIRelationShip(realEstateAssetItem, rer);
                }
            }

        } else if (reai.getConstructionRight() != null && ((certRef = reai.getConstructionRight().getOwnershipCertificateRef()) != null)) {

            // Construction rights follow the same lookup and early-return rules, and in addition
            // each usage on the matched real estate becomes its own saved usage record owned by
            // the new item.
            ConstructionRightREAI crREAI = new ConstructionRightREAI();
            realEstateAssetItem = crREAI;
            saveREAI(crREAI, fu);

            RealEstate reObj = reMap.get(certRef.getObjectUUID());
            if (reObj == null) {
                log.error(NOT_FOUND_MSG, "ConstructionRight", certRef.getObjectUUID());
            } else if (!(reObj instanceof ConstructionRight)) {
                log.error(NOT_INSTANCE_OF_MSG, new Object[]{reObj.getId(), "ConstructionRight", certRef.getObjectUUID()});
            }
            if (!(reObj instanceof ConstructionRight))
                return;

            ConstructionRight crRE = (ConstructionRight) reObj;

            crREAI.setPropertyCertificate(crRE.getPropertyCertificate());

            crREAI.setValidTo(crRE.getValidTo());
            crREAI.setOrderNumber(crRE.getOrderNumber());
            crREAI.setDescription(crRE.getDescription());
            crREAI.setRealEstateID(crRE.getRealEstateID());
            crREAI.setCadastreTerritory(crRE.getCadastreTerritory());
            crREAI.setRealEstateType(crRE.getRealEstateType());
            crREAI.setOwnershipCertificateNumber(crRE.getOwnershipCertificateNumber());
            crREAI.setIsSealed(crRE.getIsSealed());
            crREAI.setOrderNumber(crRE.getOrderNumber());
            crREAI.setBuildingCondition(crRE.getBuildingCondition());
            crREAI.setBuildingPurpose(crRE.getBuildingPurpose());

            if (crRE.getConstructionRightUsages() != null) {
                for (ConstructionRightUsage cru : crRE.getConstructionRightUsages()) {

                    // One usage record is created per source usage; it gets base fields, a
                    // back-reference to crREAI and is added to the item's list before being saved.
                    ConstructionRightUsageREAI usageREAI = new ConstructionRightUsageREAI();
                    EntityUtil.setBaseFields(usageREAI);
                    usageREAI.setConstructionRightUsage(cru.getConstructionRightUsage());
                    usageREAI.setConstructionRight(crREAI);
                    crREAI.getConsRightUsagesReai().add(usageREAI);
                    crudManager.save(usageREAI, MethodExecutionContextTreadLocal.get());
                }
            }

            if (crRE.getRealEstateRelFrom() != null) {
                for (RealEstateRelationship rer : crRE.getRealEstateRelFrom()) {
                    createREAIRelationShip(realEstateAssetItem, rer);
                }
            }

        } else if (reai.getLot() != null && ((certRef = reai.getLot().getOwnershipCertificateRef()) != null)) {

            // Lots follow the same lookup rules; besides the cadastre lot data,
            // simplified-evidence details become a separate saved record when the matched lot has
            // them.
            LotREAI lotREAI = new LotREAI();
            realEstateAssetItem = lotREAI;
            saveREAI(lotREAI, fu);

            RealEstate reObj = reMap.get(certRef.getObjectUUID());
            if (reObj == null) {
                log.error(NOT_FOUND_MSG, "Lot", certRef.getObjectUUID());
            } else if (!(reObj instanceof Lot)) {
                log.error(NOT_INSTANCE_OF_MSG, new Object[]{reObj.getId(), "Lot", certRef.getObjectUUID()});
            }
            if (!(reObj instanceof Lot))
                return;

            Lot lotRE = (Lot) reObj;

            lotREAI.setCadastreLotEvidenceType(lotRE.getCadastreLotEvidenceType());
            lotREAI.setCadastreLotNumberingType(lotRE.getCadastreLotNumberingType());
            lotREAI.setCadastreLotNumberMain(lotRE.getCadastreLotNumberMain());
            lotREAI.setCadastreLotNumberAdditional(lotRE.getCadastreLotNumberAdditional());
            lotREAI.setCadastreLotArea(lotRE.getCadastreLotArea());
            lotREAI.setCadastreLotUsage(lotRE.getCadastreLotUsage());
            lotREAI.setCadastreLotCategory(lotRE.getCadastreLotCategory());
            lotREAI.setPropertyCertificate(lotRE.getPropertyCertificate());
            lotREAI.setBuildingCondition(lotRE.getBuildingCondition());
            lotREAI.setBuildingPurpose(lotRE.getBuildingPurpose());
            lotREAI.setCadastreTerritory(lotRE.getCadastreTerritory());
            lotREAI.setDescription(lotRE.getDescription());
            lotREAI.setIsSealed(lotRE.getIsSealed());
            lotREAI.setOwnershipCertificateNumber(lotRE.getOwnershipCertificateNumber());
            lotREAI.setRealEstateID(lotRE.getRealEstateID());
            lotREAI.setRealEstateType(lotRE.getRealEstateType());
            lotREAI.setPropertyCertificate(lotRE.getPropertyCertificate());
            lotREAI.setOrderNumber(lotRE.getOrderNumber());


            // Only a lot with simplified evidence gets the extra record; the item and the record
            // reference each other before the record is saved.
            if (lotRE.getLotSimplifiedEvidence() != null) {
                LotSimplifiedEvidenceREAI lotSimEvidenceReai = new LotSimplifiedEvidenceREAI();
                EntityUtil.setBaseFields(lotSimEvidenceReai);
                lotSimEvidenceReai.setCadastreLotOrigin(lotRE.getLotSimplifiedEvidence().getCadastreLotOrigin());
                lotSimEvidenceReai.setLotPart(lotRE.getLotSimplifiedEvidence().getLotPart());
                lotSimEvidenceReai.setLotReai(lotREAI); //vazba na rodicovsky REAI
                lotSimEvidenceReai.setOriginalCadastreTerritory(lotRE.getLotSimplifiedEvidence().getOriginalCadastreTerritory());
                lotREAI.setLotSimEvidenceReai(lotSimEvidenceReai);
                crudManager.save(lotSimEvidenceReai, MethodExecutionContextTreadLocal.get());
            }

            if (lotRE.getRealEstateRelFrom() != null) {
                for (RealEstateRelationship rer : lotRE.getRealEstateRelFrom()) {
                    createREAIRelationShip(realEstateAssetItem, rer);
                }
            }
        } else if (reai.getNonExistendBuilding() != null) {
            // Non-existent buildings have no certificate reference, so they never receive a
            // certificate link; their usage code is mapped through the CDM table (null stays null)
            // and each parent reference becomes a relationship.
            NonExistentBuildingREAI nonExistentBuildingREAI = new NonExistentBuildingREAI();
            realEstateAssetItem = nonExistentBuildingREAI;
            saveREAI(nonExistentBuildingREAI, fu);

            String usage = reai.getNonExistendBuilding().getNonExistentBuildingUsage();
            usage = (usage != null) ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUsage", usage) : null;
            nonExistentBuildingREAI.setNonExistentBuildingUsage(usage);

            // Each parent objectUUID is resolved in reMap; a UUID that is not there passes null as
            // the relationship target.
            for (ParentRealEstateRef parentRealEstateRef : reai.getNonExistendBuilding().getParentRealEstateRef()) {
                String parentUUID = parentRealEstateRef.getObjectUUID();
                RealEstate realEstate = reMap.get(parentUUID);

                createREAIRelationShip(realEstateAssetItem, realEstate);
            }
        } else if (reai.getNonExistentBuildingUnit() != null) {
            // Copies the unit description straight from the request rather than from a converted
            // real estate, mapping type, size category and usage codes through the CDM table, each
            // left null when absent.
            NonExistentBuildingUnitREAI nonExistentBuildingUnitREAI = new NonExistentBuildingUnitREAI();
            realEstateAssetItem = nonExistentBuildingUnitREAI;
            saveREAI(nonExistentBuildingUnitREAI, fu);

            nonExistentBuildingUnitREAI.setBuildingNumber(reai.getNonExistentBuildingUnit().getBuildingNumber());
            nonExistentBuildingUnitREAI.setBuildingUnitFloor(reai.getNonExistentBuildingUnit().getBuildingUnitFloor());
            nonExistentBuildingUnitREAI.setBuildingUnitNumber(reai.getNonExistentBuildingUnit().getBuildingUnitNumber());

            String buildingUnitType = (reai.getNonExistentBuildingUnit().getBuildingUnitType() != null) ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUnitType", reai.getNonExistentBuildingUnit().getBuildingUnitType()) : null;
            nonExistentBuildingUnitREAI.setBuildingUnitType(buildingUnitType);

            CSFraction csFraction = reai.getNonExistentBuildingUnit().getCoownershipShare();
            // For example, numerator 1 and denominator 4 give the string 1/4; a missing fraction
            // stores null.
            String share = (csFraction != null) ? String.format("%s/%s", csFraction.getNumerator(), csFraction.getDenominator()) : null;

            nonExistentBuildingUnitREAI.setCoownershipShare(share);

            if (reai.getNonExistentBuildingUnit().getBuildingUnitArea() != null) {
                // The area is taken as a double first and then turned into BigDecimal, so it
                // carries that double's shortest decimal form, such as 45.5.
                nonExistentBuildingUnitREAI.setBuildingUnitArea(BigDecimal.valueOf(reai.getNonExistentBuildingUnit().getBuildingUnitArea().doubleValue()));
            }

            String unitSizeCategory = (reai.getNonExistentBuildingUnit().getBuildingUnitSizeCategory() != null) ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_BuildingUnitSizeCategory", reai.getNonExistentBuildingUnit().getBuildingUnitSizeCategory()) : null;
            nonExistentBuildingUnitREAI.setBuildingUnitSizeCategory(unitSizeCategory);

            String unitUsage = (reai.getNonExistentBuildingUnit().getBuildingUnitUsage() != null) ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUnitUsage", reai.getNonExistentBuildingUnit().getBuildingUnitUsage()) : null;
            nonExistentBuildingUnitREAI.setBuildingUnitUsage(unitUsage);

            // Unlike the non-existent building, this kind has a single parent reference, read
            // without a null check and turned into one relationship.
            RealEstate realEstate = reMap.get(reai.getNonExistentBuildingUnit().getParentRealEstateRef().getObjectUUID());

            createREAIRelationShip(realEstateAssetItem, realEstate);

        } else if (reai.getPlannedLot() != null) {
            // Planned lots take all data from the request; the origin date is converted from the
            // XML calendar type to a java.util.Date via GregorianCalendar, and category and
            // numbering type are mapped only when present.
            PlannedLot plannedLot = new PlannedLot();
            realEstateAssetItem = plannedLot;
            saveREAI(plannedLot, fu);

            plannedLot.setPlannedLotNumberMain(reai.getPlannedLot().getPlannedLotNumberMain());
            plannedLot.setPlannedLotNumberAdditional(reai.getPlannedLot().getPlannedLotNumberAdditional());
            plannedLot.setPlannedLotArea(reai.getPlannedLot().getPlannedLotArea());
            plannedLot.setGeometricSchemeID(reai.getPlannedLot().getGeometricSchemeID());
            if (reai.getPlannedLot().getGeometricSchemeOriginDate() != null) {
                plannedLot.setGeometricSchemeOriginDate(reai.getPlannedLot().getGeometricSchemeOriginDate().toGregorianCalendar().getTime());
            }

            if (reai.getPlannedLot().getPlannedLotCategory() != null) {
                String cat = getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotCategory", reai.getPlannedLot().getPlannedLotCategory());
                plannedLot.setPlannedLotCategory(cat);
            }

            if (reai.getPlannedLot().getPlannedLotNumberingType() != null) {
                String numberingType = getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotNumberingType", reai.getPlannedLot().getPlannedLotNumberingType());
                plannedLot.setPlannedLotNumberingType(numberingType);
            }


        } else if (reai.getNonRegisteredRealEstate() != null) {
            // Non-registered real estate carries only a free-text description, copied as is.
            NonRegisteredREAI nonRegisteredREAI = new NonRegisteredREAI();
            realEstateAssetItem = nonRegisteredREAI;
            saveREAI(nonRegisteredREAI, fu);
            nonRegisteredREAI.setRealEstateDescription(reai.getNonRegisteredRealEstate().getRealEstateDescription());

        }
        if (realEstateAssetItem != null) {
            // Only the four registered kinds reach this with certRef set; the certificate is found
            // by the same objectUUID key and linked both ways, and a missing entry leaves the item
            // without a certificate.
            if (certRef != null) {
                PropertyCertificate pc = pcMap.get(certRef.getObjectUUID());
                if (pc != null) {
                    realEstateAssetItem.setPropertyCertificate(pc);
                    pc.getRealEstateAssetItems().add(realEstateAssetItem);
                }
            }
            savedAssetItems.add(realEstateAssetItem);
        }

        if (realEstateAssetItem != null) {
            if (reai.getRealEstatePledges() != null) {
                for (cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem savedAssetItem : savedAssetItems) {
                    // Each pledge in the request is resolved to a partner; a pledge whose partner
                    // cannot be found is skipped silently, because findPartner is called with
                    // exceptions off and the lookup by id returns null.
                    for (RealEstatePledge pledge : reai.getRealEstatePledges().getRealEstatePledge()) {
                        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
                        RealEstatePledger pledger = pledge.getPledger();
                        Partner partner = null, sjmPartner = null;
                        boolean isSjm = false;

                        // A client id takes priority over party data. A spouse client id is looked
                        // up only when the primary partner is a Person, and the pair counts as SJM
                        // only when that spouse is actually found.
                        if (pledger.getCluid() != null) {
                            partner = findPartner(pledger.getCluid(), ctx, false);
                            if (partner != null && partner instanceof Person && pledger.getSjmSpouse2Cluid() != null) {
                                sjmPartner = findPartner(pledge.getPledger().getSjmSpouse2Cluid(), ctx, false);
                                if (sjmPartner != null)
                                    isSjm = true;
                            }

                        } else if (pledge.getPledger().getParty() != null) {
                            Party party = pledge.getPledger().getParty();
                            // Party kinds are checked person, then legal organization, then
                            // community property; for community property spouse 1 becomes the
                            // partner and spouse 2 the SJM partner, and a null SJM flag counts as
                            // false.
                            if (party.getPerson() != null) {
                                partner = findPartnerByBirthOrRegistrationNumber(party.getPerson().getPersonalId(), Person.class, ctx);
                            } else if (party.getLegalOrganization() != null) {
                                partner = findPartnerByBirthOrRegistrationNumber(party.getLegalOrganization().getRegistrationNumber(), Organization.class, ctx);
                            } else if (party.getCommunityProperty() != null) {
                                partner = findPartnerByBirthOrRegistrationNumber(party.getCommunityProperty().getSpouse1().getPersonalId(), Person.class, ctx);
                                sjmPartner = findPartnerByBirthOrRegistrationNumber(party.getCommunityProperty().getSpouse2().getPersonalId(), Person.class, ctx);
                                isSjm = Boolean.TRUE.equals(party.getCommunityProperty().isSjm());
                            }
                        }

                        if (partner != null) {
                            cz.talberia.colman.model.partner.RealEstatePledger realEstatePledger = new cz.talberia.colman.model.partner.RealEstatePledger();
                            EntityUtil.setBaseFields(realEstatePledger);
                            realEstatePledger.setFromPC(true);
                            realEstatePledger.setPartnerDescription(partner.getDescription());
                            realEstatePledger.setPartnerRoleType("RESPL");
                            realEstatePledger.setState("IDENTIFIED");
                            realEstatePledger.setPartner(partner);
                            realEstatePledger.setSjmPartner(sjmPartner);
                            realEstatePledger.setSjm(isSjm);

                            CSFraction pledgeShare = pledge.getPledgeShare();
                            // Built from the pledge share the same way as the co-ownership share,
                            // e.g. numerator 1 and denominator 2 give 1/2.
                            String share = String.format("%s/%s", pledgeShare.getNumerator(), pledgeShare.getDenominator());

                            realEstatePledger.setPledgeShare(share);

                            // The comparison is on the string, so only exactly 1/1 means whole
                            // ownership: 1/1 with an SJM partner gives SJM, 1/1 without gives
                            // SOLE, and 1/2 or even 2/2 gives mutual.
                            if (share.equals("1/1")) {
                                if (sjmPartner != null) {
                                        realEstatePledger.setOwnershipType("SJM");
                                } else
                                    realEstatePledger.setOwnershipType("SOLE");
                            } else {
                                realEstatePledger.setOwnershipType("mutual");
                            }

                            // The pledger is linked both to the unit and to the asset item, in
                            // both directions, before its description is computed from those
                            // links.
                            fu.getRealEstatePledgers().add(realEstatePledger);
                            realEstatePledger.setFunctionalUnit(fu);

                            realEstatePledger.setRealEstateAssetItem(savedAssetItem);
                            savedAssetItem.getRealEstatePledgers().add(realEstatePledger);
                            getDescriptionManager().calculateDescription(realEstatePledger);
                        }
                    }
                }
            }
        }

    }

    /**
     * Shared first step for every item kind: base fields, a two-way link to the unit, then the
     * save.
     */
    private void saveREAI(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem reai, cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit fu) {
        EntityUtil.setBaseFields(reai);
        reai.setAsset(fu);
        fu.getAssetItems().add(reai);
        crudManager.save(reai, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Mirrors an existing real-estate relationship onto the new item and adds the saved
     * relationship to the item's outgoing list.
     */
    private void createREAIRelationShip(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem reai,
                                        RealEstateRelationship relationship) {
        RealEstateRelationshipREAI relationshipREAI = new RealEstateRelationshipREAI();
        EntityUtil.setBaseFields(relationshipREAI);
        relationshipREAI.setRealEstateFrom(reai);
        relationshipREAI.setRealEstateTo(relationship.getRealEstateTo());
        relationshipREAI.setRealEstateRelationshipType(relationship.getRealEstateRelationshipType());
        relationshipREAI.setPartOf(relationship.getPartOf());

        crudManager.save(relationshipREAI, MethodExecutionContextTreadLocal.get());
        reai.getRealEstateRelFrom().add(relationshipREAI);

    }

    /**
     * Used for non-existent items, which have no source relationship to copy; only the two ends
     * are set, and unlike the overload above the relationship is saved but not added to the item's
     * outgoing list.
     */
    private void createREAIRelationShip(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem reai,
                                        RealEstate reTo) {
        RealEstateRelationshipREAI relationshipREAI = new RealEstateRelationshipREAI();
        EntityUtil.setBaseFields(relationshipREAI);
        relationshipREAI.setRealEstateFrom(reai);
        relationshipREAI.setRealEstateTo(reTo);
        crudManager.save(relationshipREAI, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Convenience overload that throws a business error when the client cannot be found.
     */
    protected Partner findPartner(String cluid, MethodExecutionContext executionContext) {
        return findPartner(cluid, executionContext, true);
    }

    /**
     * Looks in two places: first the local Partner table by cluid with a JPQL query, then
     * PartnerManager's client load. Only when both return null does throwException decide between
     * throwing CRM_LOAD_FAILED and returning null.
     */
    protected Partner findPartner(String cluid, MethodExecutionContext executionContext, boolean throwException) {
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        Partner partner;
        if ((partner = crudManager.runJPQLQueryWithSingleResult("from Partner where cluid = ?", Partner.class, cluid)) == null) {
            if ((partner = partnerManager.loadClientWithoutException(cluid, executionContext)) == null) {
                if (throwException) {
                    throw CMSManagerBean.BusinessErrorException.createException("CRM_LOAD_FAILED");
                }
            }
        }
        return partner;
    }


    /**
     * Searches clients by birth or registration number, with the search type set to the lowercased
     * simple class name, person or organization. Exactly one hit is needed: that partner is
     * created from the hit's target class, given the hit's cluid and loaded fully. Zero or several
     * hits return null.
     */
    private Partner findPartnerByBirthOrRegistrationNumber(String id, Class<? extends Partner> targetClass, MethodExecutionContext ctx) {
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        SearchClientAttributes searchClientAttributes = new SearchClientAttributes();
        searchClientAttributes.setBirthNumberOrRegistrationNumber(id);
        searchClientAttributes.setSearchType(targetClass.getSimpleName().toLowerCase());
        List<PartnerSearch> results = partnerManager.searchCombinedClients(searchClientAttributes);

        if (results.size() == 1) {
            PartnerSearch partnerSearch = results.iterator().next();
            Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
            partner.setCluid(partnerSearch.getCluid());
            return partnerManager.loadClientData(partner, ctx);
        }
        return null;
    }


}
