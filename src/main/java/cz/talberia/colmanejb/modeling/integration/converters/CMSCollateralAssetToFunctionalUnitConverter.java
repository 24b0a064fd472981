/*
 * Converts a service-layer CollateralAsset that carries a functional-unit block into a
 * FunctionalUnit entity, saving the related entities it creates along the way. After the inherited
 * conversion, each ownership certificate is converted and saved as a PropertyCertificate. While
 * doing so, two maps keyed by real-estate object UUID are filled: one to the certificate that
 * lists the estate, one to the converted RealEstate. Each functional-unit item then becomes a
 * typed real estate asset item that reads its data from those maps, copies relationships, and
 * gains pledger records for every pledge whose partner can be found. Every save passes the
 * execution context read from MethodExecutionContextTreadLocal, so a context must be set on the
 * calling thread.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificate;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateContainer;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateDocument;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateEntries;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateEntry;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateEntryRealEstateLink;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateRef;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ParentRealEstateRef;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Party;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateAssetItem;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstatePledge;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstatePledger;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsage;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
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
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.modeling.integration.CMSManagerBean;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static cz.talberia.colman.model.codetablemap.CodeTableMapSystem.CDM;

/**
 * Registers this converter for the CollateralAsset to FunctionalUnit pair; the class adds only the
 * functional-unit part on top of the inherited CollateralAsset conversion.
 */
@ModelConverter(sourceClass = CollateralAsset.class, destinationClass = FunctionalUnit.class)
public class CMSCollateralAssetToFunctionalUnitConverter extends CMSCollateralAssetAbstractConverter {

    @Override
    public FunctionalUnit convert(CollateralAsset source) {
        // A fresh FunctionalUnit is built here, and the two-argument convert fills this same
        // instance, so the certificates, items and pledgers created below all point at the object
        // that is returned.
        FunctionalUnit target = new FunctionalUnit();
        EntityUtil.setBaseFields(target);
        convert(source, target);
        return target;
    }

    @Override
    public void convert(CollateralAsset source, cz.talberia.colman.model.collateralsandassets.CollateralAsset target) {
        // The inherited conversion runs first, so whatever it sets on target is already there when
        // the functional-unit block is applied and can be overwritten by it.
        super.convert(source, target);
        // When the request has no functional-unit block, only the inherited fields are filled;
        // otherwise target must really be a FunctionalUnit, or the cast throws ClassCastException.
        if (source.getFunctionalUnit() != null)
            convert(source.getFunctionalUnit(), (FunctionalUnit) target);
    }

    private void convert(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.FunctionalUnit fuRequest, FunctionalUnit fu) {
        // At least one ownership certificate container is required; a missing wrapper or an empty
        // list aborts the whole conversion with a business error carrying the unit's source asset
        // id.
        if (fuRequest.getOwnershipCertificates() == null || fuRequest.getOwnershipCertificates().getOwnershipCertificate().isEmpty())
            throw CMSManagerBean.BusinessErrorException.createException("NO_OWNERHIP_CERTIFICATE_PROVIDED", fu.getSourceAssetIdInRequest());

        // Each code stays null unless the request sends it; present values are translated through
        // the CDM code table map under the named table.
        String country = null;
        String cadastreTerritory = null;
        String realEstateUsage = null;

        if (fuRequest.getCountry() != null) {
            country = getMappedCodeValue(CDM, "CBCOL_Country", fuRequest.getCountry());
        }
        if (fuRequest.getCadastreTerritory() != null) {
            cadastreTerritory = getMappedCodeValue(CDM, "CBCOL_CadastreTerritory", fuRequest.getCadastreTerritory());
        }
        if (fuRequest.getRealEstateUsage() != null) {
            realEstateUsage = getMappedCodeValue(CDM, "CBCOL_KindOfMortgageUsage", fuRequest.getRealEstateUsage());
        }

        // Price and currency are copied as sent, so a null in the request clears any value already
        // on the unit.
        fu.setBuyingPrice(fuRequest.getBuyingPrice());
        fu.setBuyingPriceCurrency(fuRequest.getBuyingPriceCurrency());

        // Only an explicit flag overwrites underConstruction; a null in the request keeps the
        // unit's current value.
        if (fuRequest.isUnderConstruction() != null) {
            fu.setUnderConstruction(fuRequest.isUnderConstruction());
        }
        // Unlike usage, cadastre territory and country are set even when null, which clears
        // earlier values.
        fu.setCadastreTerritory(cadastreTerritory);
        if (realEstateUsage != null) {
            fu.setUtilizationFu(realEstateUsage);
        }


        fu.setCountry(country);
        fu.setStreet(fuRequest.getStreet());
        fu.setBuildingNumber(fuRequest.getBuildingNumber());
        fu.setRegistryBuildingNumber(fuRequest.getRegistryBuildingNumber());


        // Only collaterals already attached to the unit at this point are updated, and an empty
        // list changes nothing; both flags are the inverse of the request, e.g. cashStrapped false
        // gives ElgbFUMaterDepend true.
        for (Collateral collateral : fu.getCollaterals()) {
            collateral.setElgbFUMaterDepend(!fuRequest.isCashStrapped());
            collateral.setElgbIndependOnRepayLoan(!fuRequest.isValueDepOnCreditworthiness());
        }

        // pcMap maps a real-estate UUID to the certificate that lists it, and reMap maps the UUID
        // to the converted RealEstate; with HashMap.put, a UUID seen on two certificates keeps the
        // later one.
        Map<String, PropertyCertificate> pcMap = Maps.newHashMap();
        Map<String, RealEstate> reMap = Maps.newHashMap();

        for (OwnershipCertificateContainer container : fuRequest.getOwnershipCertificates().getOwnershipCertificate()) {
            OwnershipCertificate ownershipCertificate = container.getOwnershipCertificateData();
            // The certificate body is converted by whichever converter the handler has for
            // OwnershipCertificate to PropertyCertificate; its real estates are read from the
            // result further down.
            PropertyCertificate cert = ModelConversationHandler.getInstance().convert(ownershipCertificate, PropertyCertificate.class);
            OwnershipCertificateEntries ownershipCertificateEntries = ownershipCertificate.getOwnershipCertificateEntries();
            // Non-root real estates are mapped to this certificate as well, so items can find the
            // certificate even for estates not linked from any entry.
            if (ownershipCertificate.getNonRootRealEstates() != null) {
                for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate : ownershipCertificate.getNonRootRealEstates().getRealEstate()) {
                    pcMap.put(realEstate.getObjectUUID(), cert);
                }
            }
            // Every real estate linked from any entry of this certificate is mapped to it, which
            // is how an item's certificate reference later resolves to a PropertyCertificate.
            for (OwnershipCertificateEntry ownershipCertificateEntry : ownershipCertificateEntries.getOwnershipCertificateEntry()) {
                if (ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks() != null) {
                    for (OwnershipCertificateEntryRealEstateLink link : ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks().getOwnershipCertificateEntryRealEstateLink()) {
                        pcMap.put(link.getRealEstate().getObjectUUID(), cert);
                    }
                }
            }
            // The back-link, state and base fields are set before the save so the stored
            // certificate carries them.
            cert.setFunctionalUnit(fu);
            cert.setState("CREATED");
            fu.getPropertyCertificates().add(cert);
            EntityUtil.setBaseFields(cert);
            crudManager.save(cert, MethodExecutionContextTreadLocal.get());
            // reMap holds the converted RealEstate objects from the certificate, and these are the
            // objects the item branches later cast to Building, BuildingUnit, ConstructionRight or
            // Lot.
            for (RealEstate realEstate : cert.getRealEstates()) {
                reMap.put(realEstate.getObjectUUID(), realEstate);
            }

            // The optional document is built only after the certificate is saved, then linked to
            // it in both directions and saved; a missing repository code leaves the repository
            // null.
            if (container.getOwnershipCertificateDocument() != null) {
                OwnershipCertificateDocument docRequest = container.getOwnershipCertificateDocument();
                String docRepo = docRequest.getDocumentRepository() != null ? getMappedCodeValue(CDM, "CBCOL_DocumentRepository", docRequest.getDocumentRepository()) : null;
                PropertyCertificateDocument doc = new PropertyCertificateDocument();
                EntityUtil.setBaseFields(doc);
                doc.setDocumentId(docRequest.getDocumentId());
                doc.setDocumentRepository(docRepo);
                doc.setPropertyCertificate(cert);
                cert.setDocument(doc);
                crudManager.save(doc, MethodExecutionContextTreadLocal.get());
            }
        }

        // Items are processed only after every certificate has been converted, so both maps are
        // complete and an item may refer to real estate from any certificate.
        if (fuRequest.getFunctionalUnitItems() != null) {
            for (RealEstateAssetItem reai : fuRequest.getFunctionalUnitItems().getFunctionalUnitItem()) {
                convertRealEstateAssetItem(reai, fu, reMap, pcMap);
            }
        }

    }

    /**
     * Creates at most one asset item, taking the first variant present in this order: building,
     * building unit, construction right, lot, non-existent building, non-existent unit, planned
     * lot, non-registered estate. The first four count only when they carry an ownership
     * certificate reference; a building without a reference falls through to the next checks. When
     * nothing matches, no item and no pledger is created.
     */
    private void convertRealEstateAssetItem(RealEstateAssetItem reai, FunctionalUnit fu, Map<String, RealEstate> reMap, Map<String, PropertyCertificate> pcMap) {

        cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem realEstateAssetItem = null;
        // certRef is assigned inside the conditions, so it is non-null only for the four
        // registered variants and stays null for the later ones, which have no certificate to
        // attach.
        OwnershipCertificateRef certRef = null;
        // This list holds at most the single item created in this call, and the pledge loop below
        // iterates over it.
        List<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem> savedAssetItems = Lists.newArrayList();
        if (reai.getBuilding() != null && (certRef = reai.getBuilding().getOwnershipCertificateRef()) != null) {
            BuildingREAI bREAI = new BuildingREAI();
            realEstateAssetItem = bREAI;
            // The item is saved and attached to the unit before its fields are filled; the setters
            // below change that same instance.
            saveREAI(bREAI, fu);
            // The reference UUID is expected to name a Building among the converted certificate
            // estates, since the result is cast and read without a check.
            Building bRE = (Building) reMap.get(certRef.getObjectUUID());
            bREAI.setBuildingCondition(bRE.getBuildingCondition());
            bREAI.setBuildingPurpose(bRE.getBuildingPurpose());
            bREAI.setCadastreTerritory(bRE.getCadastreTerritory());
            bREAI.setDescription(bRE.getDescription());
            bREAI.setIsSealed(bRE.getIsSealed());
            bREAI.setOwnershipCertificateNumber(bRE.getOwnershipCertificateNumber());
            bREAI.setRealEstateID(bRE.getRealEstateID());
            bREAI.setRealEstateType(bRE.getRealEstateType());
            // This certificate comes from the real estate, and it is replaced at the end when
            // pcMap holds a certificate for the reference.
            bREAI.setPropertyCertificate(bRE.getPropertyCertificate());
            bREAI.setCadastreBuildingNumber(bRE.getCadastreBuildingNumber());
            bREAI.setCadastreBuildingType(bRE.getCadastreBuildingType());
            bREAI.setCadastreCityPart(bRE.getCadastreCityPart());
            bREAI.setCadastreBuildingUsage(bRE.getCadastreBuildingUsage());
            bREAI.setOrderNumber(bRE.getOrderNumber());
            // Every outgoing relationship of the source building is recreated from the new item to
            // the same target, type and partOf value.
            if (bRE.getRealEstateRelFrom() != null) {
                for (RealEstateRelationship rer : bRE.getRealEstateRelFrom()) {
                    createREAIRelationShip(realEstateAssetItem, rer);
                }
            }
        } else if (reai.getBuildingUnit() != null && (certRef = reai.getBuildingUnit().getOwnershipCertificateRef()) != null) {
            BuildingUnitREAI buREAI = new BuildingUnitREAI();
            realEstateAssetItem = buREAI;
            saveREAI(buREAI, fu);
            // Same pattern as the building branch; the reference must name a BuildingUnit, and
            // co-ownership share and unit numbering are copied in addition to the common fields.
            BuildingUnit buRE = (BuildingUnit) reMap.get(certRef.getObjectUUID());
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

        } else if (reai.getConstructionRight() != null && (certRef = reai.getConstructionRight().getOwnershipCertificateRef()) != null) {
            ConstructionRightREAI crREAI = new ConstructionRightREAI();
            realEstateAssetItem = crREAI;
            saveREAI(crREAI, fu);
            // Only certificate, validity, order number and id are taken from the construction
            // right; its usages become separate child entities below.
            ConstructionRight crRE = (ConstructionRight) reMap.get(certRef.getObjectUUID());
            crREAI.setPropertyCertificate(crRE.getPropertyCertificate());
            crREAI.setValidTo(crRE.getValidTo());
            crREAI.setOrderNumber(crRE.getOrderNumber());
            crREAI.setRealEstateID(crRE.getRealEstateID());
            if (crRE.getConstructionRightUsages() != null) {
                // Each usage is copied into a new ConstructionRightUsageREAI, linked to the item
                // in both directions and saved on its own.
                for (ConstructionRightUsage cru : crRE.getConstructionRightUsages()) {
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
        } else if (reai.getLot() != null && (certRef = reai.getLot().getOwnershipCertificateRef()) != null) {
            LotREAI lotREAI = new LotREAI();
            realEstateAssetItem = lotREAI;
            saveREAI(lotREAI, fu);
            Lot lotRE = (Lot) reMap.get(certRef.getObjectUUID());
            // Unlike the other registered branches, a lot missing from reMap is tolerated: the
            // item is still saved and linked, but it stays without copied fields, evidence or
            // relationships.
            if (lotRE != null) {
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
                // Simplified evidence, when present, is copied into its own entity, linked both
                // ways and saved.
                if (lotRE.getLotSimplifiedEvidence() != null) {
                    LotSimplifiedEvidenceREAI lotSimEvidenceReai = new LotSimplifiedEvidenceREAI();
                    EntityUtil.setBaseFields(lotSimEvidenceReai);
                    lotSimEvidenceReai.setCadastreLotOrigin(lotRE.getLotSimplifiedEvidence().getCadastreLotOrigin());
                    lotSimEvidenceReai.setLotPart(lotRE.getLotSimplifiedEvidence().getLotPart());
                    lotSimEvidenceReai.setLotReai(lotREAI);
                    lotSimEvidenceReai.setOriginalCadastreTerritory(lotRE.getLotSimplifiedEvidence().getOriginalCadastreTerritory());
                    lotREAI.setLotSimEvidenceReai(lotSimEvidenceReai);
                    crudManager.save(lotSimEvidenceReai, MethodExecutionContextTreadLocal.get());
                }
                if (lotRE.getRealEstateRelFrom() != null) {
                    for (RealEstateRelationship rer : lotRE.getRealEstateRelFrom()) {
                        createREAIRelationShip(realEstateAssetItem, rer);
                    }
                }
            }
        } else if (reai.getNonExistendBuilding() != null) {
            NonExistentBuildingREAI nonExistentBuildingREAI = new NonExistentBuildingREAI();
            realEstateAssetItem = nonExistentBuildingREAI;
            saveREAI(nonExistentBuildingREAI, fu);
            String usage = reai.getNonExistendBuilding().getNonExistentBuildingUsage();
            // The usage code is mapped through the CDM table only when sent; otherwise it is
            // stored as null.
            usage = usage != null ? getMappedCodeValue(CDM, "CBCOL_CadastreBuildingUsage", usage) : null;
            nonExistentBuildingREAI.setNonExistentBuildingUsage(usage);
            // A non-existent building has no certificate; instead it is linked to each parent real
            // estate listed by UUID, found among the converted certificate estates.
            for (ParentRealEstateRef parentRealEstateRef : reai.getNonExistendBuilding().getParentRealEstateRef()) {
                String parentUUID = parentRealEstateRef.getObjectUUID();
                RealEstate realEstate = reMap.get(parentUUID);
                createREAIRelationShip(realEstateAssetItem, realEstate);
            }
        } else if (reai.getNonExistentBuildingUnit() != null) {
            NonExistentBuildingUnitREAI nonExistentBuildingUnitREAI = new NonExistentBuildingUnitREAI();
            realEstateAssetItem = nonExistentBuildingUnitREAI;
            saveREAI(nonExistentBuildingUnitREAI, fu);
            nonExistentBuildingUnitREAI.setBuildingNumber(reai.getNonExistentBuildingUnit().getBuildingNumber());
            nonExistentBuildingUnitREAI.setBuildingUnitFloor(reai.getNonExistentBuildingUnit().getBuildingUnitFloor());
            nonExistentBuildingUnitREAI.setBuildingUnitNumber(reai.getNonExistentBuildingUnit().getBuildingUnitNumber());
            String buildingUnitType = reai.getNonExistentBuildingUnit().getBuildingUnitType() != null ?
                    getMappedCodeValue(CDM, "CBCOL_CadastreBuildingUnitType", reai.getNonExistentBuildingUnit().getBuildingUnitType()) : null;
            nonExistentBuildingUnitREAI.setBuildingUnitType(buildingUnitType);
            CSFraction csFraction = reai.getNonExistentBuildingUnit().getCoownershipShare();
            // The share is stored as text, e.g. numerator 1 and denominator 2 give "1/2"; a
            // missing fraction gives null.
            String share = csFraction != null ? String.format("%s/%s", csFraction.getNumerator(), csFraction.getDenominator()) : null;
            nonExistentBuildingUnitREAI.setCoownershipShare(share);
            if (reai.getNonExistentBuildingUnit().getBuildingUnitArea() != null) {
                // The area goes through double into BigDecimal.valueOf, which uses the double's
                // shortest decimal form, e.g. 55.5 stays 55.5.
                nonExistentBuildingUnitREAI.setBuildingUnitArea(BigDecimal.valueOf(reai.getNonExistentBuildingUnit().getBuildingUnitArea().doubleValue()));
            }
            String unitSizeCategory = reai.getNonExistentBuildingUnit().getBuildingUnitSizeCategory() != null ?
                    getMappedCodeValue(CDM, "CBCOL_BuildingUnitSizeCategory", reai.getNonExistentBuildingUnit().getBuildingUnitSizeCategory()) : null;
            nonExistentBuildingUnitREAI.setBuildingUnitSizeCategory(unitSizeCategory);
            String unitUsage = reai.getNonExistentBuildingUnit().getBuildingUnitUsage() != null ?
                    getMappedCodeValue(CDM, "CBCOL_CadastreBuildingUnitUsage", reai.getNonExistentBuildingUnit().getBuildingUnitUsage()) : null;
            nonExistentBuildingUnitREAI.setBuildingUnitUsage(unitUsage);
            // Exactly one parent reference is read here, and a single relationship to that real
            // estate is created.
            RealEstate realEstate = reMap.get(reai.getNonExistentBuildingUnit().getParentRealEstateRef().getObjectUUID());
            createREAIRelationShip(realEstateAssetItem, realEstate);
        } else if (reai.getPlannedLot() != null) {
            // A planned lot is built only from request data, with no certificate or parent link,
            // and its optional codes are mapped only when present.
            PlannedLot plannedLot = new PlannedLot();
            realEstateAssetItem = plannedLot;
            saveREAI(plannedLot, fu);
            plannedLot.setPlannedLotNumberMain(reai.getPlannedLot().getPlannedLotNumberMain());
            plannedLot.setPlannedLotNumberAdditional(reai.getPlannedLot().getPlannedLotNumberAdditional());
            plannedLot.setPlannedLotArea(reai.getPlannedLot().getPlannedLotArea());
            plannedLot.setGeometricSchemeID(reai.getPlannedLot().getGeometricSchemeID());
            if (reai.getPlannedLot().getGeometricSchemeOriginDate() != null) {
                // The calendar value from the request becomes a java.util.Date via
                // GregorianCalendar.
                plannedLot.setGeometricSchemeOriginDate(reai.getPlannedLot().getGeometricSchemeOriginDate().toGregorianCalendar().getTime());
            }
            if (reai.getPlannedLot().getPlannedLotCategory() != null) {
                String cat = getMappedCodeValue(CDM, "CBCOL_CadastreLotCategory", reai.getPlannedLot().getPlannedLotCategory());
                plannedLot.setPlannedLotCategory(cat);
            }
            if (reai.getPlannedLot().getPlannedLotNumberingType() != null) {
                String numberingType = getMappedCodeValue(CDM, "CBCOL_CadastreLotNumberingType", reai.getPlannedLot().getPlannedLotNumberingType());
                plannedLot.setPlannedLotNumberingType(numberingType);
            }
        } else if (reai.getNonRegisteredRealEstate() != null) {
            // A non-registered estate keeps only its free-text description.
            NonRegisteredREAI nonRegisteredREAI = new NonRegisteredREAI();
            realEstateAssetItem = nonRegisteredREAI;
            saveREAI(nonRegisteredREAI, fu);
            nonRegisteredREAI.setRealEstateDescription(reai.getNonRegisteredRealEstate().getRealEstateDescription());
        }

        if (realEstateAssetItem != null) {
            PropertyCertificate pc;
            // For registered variants, the certificate found by reference UUID overrides the one
            // copied from the real estate, and the item is added to that certificate's collection.
            if (certRef != null && (pc = pcMap.get(certRef.getObjectUUID())) != null) {
                realEstateAssetItem.setPropertyCertificate(pc);
                pc.getRealEstateAssetItems().add(realEstateAssetItem);
            }
            savedAssetItems.add(realEstateAssetItem);
        }

        /**
         * now save Pledges for savedAssetItems
         */
        if (realEstateAssetItem != null && reai.getRealEstatePledges() != null) {
            for (cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem savedAssetItem : savedAssetItems) {
                for (RealEstatePledge pledge : reai.getRealEstatePledges().getRealEstatePledge()) {
                    MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
                    RealEstatePledger pledger = pledge.getPledger();
                    Partner partner = null;
                    Partner sjmPartner = null;
                    boolean isSjm = false;
                    // Partner lookup prefers the CLUID. A second spouse is looked up only when the
                    // first partner is a Person, and isSjm becomes true only if that spouse is
                    // found.
                    if (pledger.getCluid() != null) {
                        partner = findPartner(pledger.getCluid(), ctx, false);
                        if (partner != null && partner instanceof Person && pledger.getSjmSpouse2Cluid() != null) {
                            sjmPartner = findPartner(pledge.getPledger().getSjmSpouse2Cluid(), ctx, false);
                            if (sjmPartner != null) {
                                isSjm = true;
                            }
                        }
                    } else if (pledge.getPledger().getParty() != null) {
                        // Without a CLUID, the party decides the lookup: a person by personal id,
                        // an organization by registration number, or a community property by both
                        // spouses' personal ids.
                        Party party = pledge.getPledger().getParty();
                        if (party.getPerson() != null) {
                            partner = findPartnerByBirthOrRegistrationNumber(party.getPerson().getPersonalId(), Person.class, ctx);
                        } else if (party.getLegalOrganization() != null) {
                            partner =
                                findPartnerByBirthOrRegistrationNumber(party.getLegalOrganization().getRegistrationNumber(), Organization.class, ctx);
                        } else if (party.getCommunityProperty() != null) {
                            partner =
                                findPartnerByBirthOrRegistrationNumber(party.getCommunityProperty().getSpouse1().getPersonalId(), Person.class, ctx);
                            sjmPartner =
                                findPartnerByBirthOrRegistrationNumber(party.getCommunityProperty().getSpouse2().getPersonalId(), Person.class, ctx);
                            // For community property, isSjm follows the request flag alone, even
                            // when the second spouse was not found; a null flag counts as false.
                            isSjm = Boolean.TRUE.equals(party.getCommunityProperty().isSjm());
                        }
                    }


                    // A pledge whose partner cannot be resolved produces no pledger.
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
                        CSCadastreFraction pledgeShare = pledge.getPledgeShare();
                        // The ownership type follows the share text: "1/1" with a spouse gives
                        // SJM, "1/1" without gives SOLE, and any other text, e.g. "1/2" or even
                        // "2/2", gives mutual, because the check compares strings and not values.
                        String share = String.format("%s/%s", pledgeShare.getNumerator(), pledgeShare.getDenominator());
                        realEstatePledger.setPledgeShare(share);
                        if (share.equals("1/1")) {
                            if (sjmPartner != null) {
                                realEstatePledger.setOwnershipType("SJM");
                            } else {
                                realEstatePledger.setOwnershipType("SOLE");
                            }
                        } else {
                            realEstatePledger.setOwnershipType("mutual");
                        }
                        // The pledger is linked both to the unit and to the asset item, in both
                        // directions.
                        fu.getRealEstatePledgers().add(realEstatePledger);
                        realEstatePledger.setFunctionalUnit(fu);
                        realEstatePledger.setRealEstateAssetItem(savedAssetItem);
                        savedAssetItem.getRealEstatePledgers().add(realEstatePledger);
                        // The description is calculated last, after the partner, share and links
                        // are set on the pledger.
                        getDescriptionManager().calculateDescription(realEstatePledger);
                    }
                }
            }
        }
    }

    /**
     * Sets base fields, links the item to the unit in both directions and saves it; callers rely
     * on this happening before they populate the item.
     */
    private void saveREAI(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem reai, FunctionalUnit fu) {
        EntityUtil.setBaseFields(reai);
        reai.setAsset(fu);
        fu.getAssetItems().add(reai);
        crudManager.save(reai, MethodExecutionContextTreadLocal.get());
    }

    private void createREAIRelationShip(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem reai, RealEstateRelationship relationship) {
        // Mirrors an existing real-estate relationship: the new asset item becomes the source, and
        // the target, type and partOf flag are copied from the given relationship.
        RealEstateRelationshipREAI relationshipREAI = new RealEstateRelationshipREAI();
        EntityUtil.setBaseFields(relationshipREAI);
        relationshipREAI.setRealEstateFrom(reai);
        relationshipREAI.setRealEstateTo(relationship.getRealEstateTo());
        relationshipREAI.setRealEstateRelationshipType(relationship.getRealEstateRelationshipType());
        relationshipREAI.setPartOf(relationship.getPartOf());
        crudManager.save(relationshipREAI, MethodExecutionContextTreadLocal.get());
    }

    private void createREAIRelationShip(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem reai, RealEstate reTo) {
        // Links the item to a parent real estate only; relationship type and partOf are left
        // unset, unlike the overload above.
        RealEstateRelationshipREAI relationshipREAI = new RealEstateRelationshipREAI();
        EntityUtil.setBaseFields(relationshipREAI);
        relationshipREAI.setRealEstateFrom(reai);
        relationshipREAI.setRealEstateTo(reTo);
        crudManager.save(relationshipREAI, MethodExecutionContextTreadLocal.get());
    }
}
