/*
 * Converts a re-evaluation steering service result into saved valuation entities: an
 * EvaluationRequest, an optional SpzResult, an optional Supervision and a temporary FunctionalUnit
 * that carries the evaluated real estate. convert chooses between two paths. If the incoming
 * functional unit has non-empty ownership certificates, the new-format path hands the functional
 * unit to ModelConversationHandler. Otherwise the old-format path builds it here from legacy
 * ownership certificates, real-estate asset items and real-estate records, which are joined by
 * relationship entities. Entities are saved through the shared CrudManager with the thread's
 * MethodExecutionContextTreadLocal context as they are created, and many are saved again once
 * their fields and links are set. For a non-null response, both paths end with the
 * EvaluationRequest in the output list.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest.converters;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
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
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.evaluationRequest.EvaluationRequestState;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.Risk;
import cz.talberia.colman.model.valuation.realestatevaluation.SpzResult;
import cz.talberia.colman.model.valuation.realestatevaluation.Supervision;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.GetEvaluationResultResponse;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyBuilding;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyBuildingUnit;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyConstructionRight;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyConstructionRightUsage;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyLot;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyOwnershipCertificate;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyOwnershipCertificates;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegacyRealEstate;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LotBuilding;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.NonRegisteredRealEstate;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateRisk;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the model converter from GetEvaluationResultResponse to a raw List. During
 * old-format conversion, entities of several types pass through that list before it is reduced to
 * the single EvaluationRequest.
 */
@ModelConverter(sourceClass = GetEvaluationResultResponse.class, destinationClass = List.class)
public class EvaluationRequestREEvaluationSteeringServiceToColman extends AbstractConverter implements
        InterfaceConverter<GetEvaluationResultResponse, List> {
    protected static final Logger logger = LoggerFactory
            .getLogger(EvaluationRequestREEvaluationSteeringServiceToColman.class);

    /**
     * Looked up through EJBHelper once, when the converter object is constructed. Every save in
     * this class goes through this instance, always with the method execution context held by the
     * current thread.
     */
    private CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    /**
     * Creates an empty list and fills it through the two-argument convert. Both paths end by
     * adding the request to a list that is empty at that point: the old path clears the list
     * first, and the new path adds nothing else. So for a non-null source the returned list holds
     * exactly one element, the EvaluationRequest.
     */
    @Override
    public List convert(GetEvaluationResultResponse source) {
        List out = new ArrayList<>();
        convert(source, out);
        return out;
    }

    @Override
    public void convert(GetEvaluationResultResponse in, List out) {
        // Dispatches on the shape of the response, not on a version field. A functional unit with
        // two ownership certificates takes the new path. A functional unit carrying only legacy
        // certificates, an empty certificate list, or no functional unit at all takes the old
        // path.
        if (isNewFormatFromREV(in)) {
            convertNewFormat(in, out);
        } else
            convertOldFormat(in, out);
    }

    /**
     * Old-format path. The steps run in this order: the request is saved, then the SpzResult,
     * Supervision and temporary functional unit are converted and linked, then the request is
     * saved again. Finally the output list is reduced to the request alone. The nested converters
     * receive the same list and add intermediate entities to it along the way.
     */
    public void convertOldFormat(GetEvaluationResultResponse in, List out) {
        // A null response returns at once. Nothing is saved and the output list is not touched.
        if (null == in) {
            return;
        }
        if (null == out) {
            out = new ArrayList<>();
        }
        logger.debug("Start Evaluation Request converter");
        // The request is marked as not coming from the new format. It is saved before any child
        // entity is converted, so it exists before the children set their back-references to it.
        // It is saved again at the end, once those links are in place.
        EvaluationRequest request = new EvaluationRequest();
        request.setNewFormatFromREV(Boolean.FALSE);
        // The numeric evaluation id is stored in decimal text form; for example, 4711 becomes
        // "4711".
        request.setEvaluationId(Long.toString(in.getEvaluationId()));
        crudManager.save(request, MethodExecutionContextTreadLocal.get());
        // create spzResult if present
        if (in.getSpzResult() != null) {
            SpzResult spzResult = spzResultConverter(in.getSpzResult());
            request.setSpzResult(spzResult);
            spzResult.setEvaluationRequest(request);
            out.add(spzResult);
            crudManager.save(spzResult, MethodExecutionContextTreadLocal.get());
        }
        // The legacy state records whether a supervision arrived. With no supervision the request
        // gets VFE; with one it gets VFS. In both cases the value stored is the enum constant's
        // toString.
        if (in.getSupervision() == null) {
            request.setEvaluationOldState(EvaluationRequestState.VFE.toString());
        } else {
            Supervision supervision = supervisionConverter(in.getSupervision());
            request.setEvaluationOldState(EvaluationRequestState.VFS.toString());
            request.setSupervision(supervision);
            supervision.setEvaluationRequest(request);
            out.add(supervision);
            crudManager.save(supervision, MethodExecutionContextTreadLocal.get());
        }
        // The ready flag is copied only when an evaluation state is present. Otherwise the request
        // keeps whatever value a new EvaluationRequest starts with.
        if (in.getEvaluationState() != null) {
            request.setReady(in.getEvaluationState().isReady());
        }
        // The output list is passed down so that the building-level converters can add entities to
        // it. The converted unit is then linked to the request and given state "modeled". Both of
        // those settings are made after functinalUnitConverter has already done its own final save
        // of the unit.
        if (in.getFunctionalUnit() != null) {
            FunctionalUnit tempFunctionalUnit = functinalUnitConverter(in.getFunctionalUnit(), out);
            request.setTempFunctionalUnit(tempFunctionalUnit);
            tempFunctionalUnit.setEvaluationRequest(request);
            // set state modeled, this FU isn't real, it's only a temporary hook
            tempFunctionalUnit.setState("modeled");
        }
        crudManager.save(request, MethodExecutionContextTreadLocal.get());
        // Clearing here removes every entity the nested converters added, for example BuildingREAI
        // and LotSimplifiedEvidence objects. It also removes the SpzResult and Supervision added
        // above, and anything the caller had put in the list beforehand. Afterwards the list holds
        // only the request.
        out.clear();
        out.add(request);
        logger.debug("End Evaluation Request converter");
    }

    /**
     * Builds an SpzResult field by field from the service result. Each assignment is followed by a
     * debug line showing the mapped value. The object is saved before its risks are created, and
     * saved again after each risk is added.
     */
    private SpzResult spzResultConverter(cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.SpzResult in) {
        SpzResult spzResult = new SpzResult();
        logger.debug("Create SpzResult");
        // Only the evaluation reason goes through the CDM code-table mapping, and only when it is
        // present. The other text and price fields below are copied as received.
        if (null != in.getEvaluationReason())
            spzResult.setEvaluationReason(getMappedCodeValue(CodeTableMapSystem.CDM, spzResult, "evaluationReason", in.getEvaluationReason()));
        logger.debug("map SpzResult.evaluationReason <- " + spzResult.getEvaluationReason());
        spzResult.setEvaluationType(in.getEvaluationType());
        logger.debug("map SpzResult.evaluationType <- " + spzResult.getEvaluationType());
        spzResult.setEvaluationSubmission(in.getEvaluationSubmission());
        logger.debug("map SpzResult.evaluationSubmission <- " + spzResult.getEvaluationSubmission());
        spzResult.setEvaluationUniqueCode(in.getEvaluationUniqueCode());
        logger.debug("map SpzResult.evaluationUniqueCode <- " + spzResult.getEvaluationUniqueCode());
        // A missing finished date is replaced by the current time at conversion. A missing ordered
        // date stays null, because xmlCalendarToDate returns null for null.
        spzResult.setEvaluationFinishedDate(in.getEvaluationFinishedDate() == null ? new Date()
                : xmlCalendarToDate(in.getEvaluationFinishedDate()));
        logger.debug("map SpzResult.evaluationFinishedDate <- " + spzResult.getEvaluationFinishedDate());
        spzResult.setEvaluationOrderedDate(xmlCalendarToDate(in.getEvaluationOrderedDate()));
        logger.debug("map SpzResult.evaluationOrderedDate <- " + spzResult.getEvaluationOrderedDate());
        spzResult.setExpertUserName(in.getUsername());
        logger.debug("map SpzResult.expertUserName <- " + spzResult.getExpertUserName());
        spzResult.setBaseValue(in.getCurrentStandardPrice());
        logger.debug("map SpzResult.baseValue <- " + spzResult.getBaseValue());
        spzResult.setExpertId(in.getExpertId());
        logger.debug("map SpzResult.expertId <- " + spzResult.getExpertId());
        spzResult.setFutureStandardPrice(in.getFutureStandardPrice());
        logger.debug("map SpzResult.futureStandardPrice <- " + spzResult.getFutureStandardPrice());
        spzResult.setReproductivePrice(in.getReproductivePrice());
        logger.debug("map SpzResult.reproductivePrice <- " + spzResult.getReproductivePrice());
        spzResult.setEvaluationCurrency(in.getEvaluationCurrency());
        logger.debug("map SpzResult.evaluationCurrency <- " + spzResult.getEvaluationCurrency());
        spzResult.setRealEstateClassification(in.getRealEstateClassification());
        logger.debug("map SpzResult.realEstateClassification <- " + spzResult.getRealEstateClassification());
        spzResult.setAppraisalMethod(in.getAppraisalMethod());
        logger.debug("map SpzResult.AppraisalMethod <- " + spzResult.getAppraisalMethod());
        // Area values are stored as strings using the incoming value's toString. A null area stays
        // null instead of turning into the text "null". The same pattern applies to every area and
        // year field below.
        spzResult.setBalconyArea(null != in.getBalconyArea() ? in.getBalconyArea().toString() : null);
        logger.debug("map SpzResult.BalconyArea <- " + spzResult.getBalconyArea());
        spzResult.setBuildingState(in.getBuildingState());
        logger.debug("map SpzResult.buildingState <- " + spzResult.getBuildingState());
        spzResult.setBuildOfArea(null != in.getBuildOffArea() ? in.getBuildOffArea().toString() : null);
        logger.debug("map SpzResult.buildOfArea <- " + spzResult.getBuildOfArea());
        spzResult.setBuildUpArea(null != in.getBuildUpArea() ? in.getBuildUpArea().toString() : null);
        logger.debug("map SpzResult.buildUpArea <- " + spzResult.getBuildUpArea());
        spzResult.setCellarArea(null != in.getCellarArea() ? in.getCellarArea().toString() : null);
        logger.debug("map SpzResult.cellarArea <- " + spzResult.getCellarArea());
        spzResult.setConstructionType(in.getConstructionType());
        logger.debug("map SpzResult.constructionType <- " + spzResult.getConstructionType());
        spzResult.setFlatArea(null != in.getFlatArea() ? in.getFlatArea().toString() : null);
        logger.debug("map SpzResult.flatArea <- " + spzResult.getFlatArea());
        spzResult.setGarageArea(null != in.getGarageArea() ? in.getGarageArea().toString() : null);
        logger.debug("map SpzResult.garageArea <- " + spzResult.getGarageArea());
        spzResult.setGardenArea(null != in.getGardenArea() ? in.getGardenArea().toString() : null);
        logger.debug("map SpzResult.gardenArea <- " + spzResult.getGardenArea());
        // The liquidation period is narrowed with intValue before being wrapped in a BigDecimal.
        // If the incoming type can carry a fraction, that fraction is dropped; for example, 12
        // becomes the BigDecimal 12.
        spzResult.setLiquidationPeriod(null != in.getLiquidationPeriod() ? new BigDecimal(in
                .getLiquidationPeriod().intValue()) : null);
        logger.debug("map SpzResult.liquidationPeriod <- " + spzResult.getLiquidationPeriod());
        spzResult.setSaleability(in.getSaleability());
        logger.debug("map SpzResult.saleability <- " + spzResult.getSaleability());
        spzResult.setTerraceArea(null != in.getTerraceArea() ? in.getTerraceArea().toString() : null);
        logger.debug("map SpzResult.terraceArea <- " + spzResult.getTerraceArea());
        spzResult.setTotalArea(null != in.getTotalArea() ? in.getTotalArea().toString() : null);
        logger.debug("map SpzResult.evaluationOrderedDate <- " + spzResult.getEvaluationOrderedDate());
        // The year fields use the same null-preserving toString conversion as the areas, so a year
        // given as the number 1998 is stored as the string "1998".
        spzResult.setYearFinished(null != in.getYearFinished() ? in.getYearFinished().toString() : null);
        logger.debug("map SpzResult.yearFinished <- " + spzResult.getYearFinished());
        spzResult.setYearOfChange(null != in.getYearOfChange() ? in.getYearOfChange().toString() : null);
        logger.debug("map SpzResult.yearOfChange <- " + spzResult.getYearOfChange());
        spzResult.setYearOfReconstruction(null != in.getYearOfReconstruction() ? in.getYearOfReconstruction()
                .toString() : null);
        logger.debug("map SpzResult.yearOfReconstruction <- " + spzResult.getYearOfReconstruction());
        spzResult.setAppartmentType(in.getAppartmentType());
        logger.debug("map SpzResult.appartmentType <- " + spzResult.getAppartmentType());
        spzResult.setAnnualRentalIncome(in.getAnnualRentalIncome());
        logger.debug("map SpzResult.annualRentalIncome <- " + spzResult.getAnnualRentalIncome());
        spzResult.setCharacterOfTheMainBuilding(in.getCharacterOfTheMainBuilding());
        logger.debug("map SpzResult.appartmentType <- " + spzResult.getCharacterOfTheMainBuilding());

        // The first save happens before any risk exists. Each loop pass then saves the new Risk
        // and then the SpzResult again, so the result is saved once plus once per risk.
        crudManager.save(spzResult, MethodExecutionContextTreadLocal.get());
        // create Risk and link with spzResult
        if (null != in.getRisks() && null != in.getRisks().getRisk()) {
            for (RealEstateRisk risk : in.getRisks().getRisk()) {
                Risk spzResultRisk = new Risk();
                if (null == spzResult.getRisks())
                    spzResult.setRisks(new HashSet<Risk>());
                spzResultRisk.setRealEstateRisk(risk.getRealEstateRisk());
                spzResult.getRisks().add(spzResultRisk);
                spzResultRisk.setSpzResult(spzResult);
                crudManager.save(spzResultRisk, MethodExecutionContextTreadLocal.get());
                crudManager.save(spzResult, MethodExecutionContextTreadLocal.get());
                logger.debug("map SpzResult.risk.realEstateRisk <- " + spzResultRisk.getRealEstateRisk());
            }
        }
        logger.debug("END SpzResult mapping");
        return spzResult;
    }

    /**
     * Builds the temporary functional unit for the old format. It copies the address and location
     * fields, resolves collateral subtype settings, and attaches property certificates from the
     * legacy ownership certificates. Their asset items and any non-registered real estates become
     * asset items of this unit. The output list is passed on so the real-estate converters can add
     * entities to it.
     */
    private FunctionalUnit functinalUnitConverter(cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.FunctionalUnit in,
            List out) {
        logger.debug("Create FunctionalUnit");
        FunctionalUnit tempFunctionalUnit = new FunctionalUnit();
        // The unit is saved while still empty and again at the very end of the method, after all
        // fields, certificates and asset items are attached.
        crudManager.save(tempFunctionalUnit, MethodExecutionContextTreadLocal.get());
        // set hook FU assetId
        tempFunctionalUnit.setAssetId("TEMP_FU");
        // The building number and registry building number are set only when present. City,
        // street, zip code and country are copied even when they are null.
        if (in.getBuildingNumber() != null) {
            tempFunctionalUnit.setBuildingNumber(in.getBuildingNumber());
        }
        logger.debug("map FunctionalUnit.buildingNumber <- " + tempFunctionalUnit.getBuildingNumber());
        tempFunctionalUnit.setCity(in.getCity());
        logger.debug("map FunctionalUnit.city <- " + tempFunctionalUnit.getCity());
        if (in.getRegistryBuildingNumber() != null) {
            tempFunctionalUnit.setRegistryBuildingNumber(in.getRegistryBuildingNumber());
        }
        logger.debug("map FunctionalUnit.registryBuildingNumber <- " + tempFunctionalUnit.getRegistryBuildingNumber());
        tempFunctionalUnit.setStreet(in.getStreet());
        logger.debug("map FunctionalUnit.street <- " + tempFunctionalUnit.getStreet());
        tempFunctionalUnit.setZipCode(in.getZipCode());
        logger.debug("map FunctionalUnit.zipCode <- " + tempFunctionalUnit.getZipCode());
        tempFunctionalUnit.setCountry(in.getCountry());
        logger.debug("map FunctionalUnit.country <- " + tempFunctionalUnit.getCountry());
        // The utilization code is passed through the CDM code-table mapping. It is assigned only
        // when the mapping yields a non-null value, so otherwise the unit keeps its initial value.
        String ufu = getMappedCodeValue(CodeTableMapSystem.CDM, tempFunctionalUnit, "utilizationFu",
                in.getUtilizationFu());
        if (ufu != null) {
            tempFunctionalUnit.setUtilizationFu(ufu);
        }
        tempFunctionalUnit.setCadastreTerritory(in.getCadastreTerritory());

        // Settings are looked up by collateral code alone; the other four filters are passed as
        // null. The result is attached only when exactly one setting matches. Zero matches,
        // several matches, or a null list all leave collateralTypeSettings unset.
        CollateralSubtypeSettingsManager collateralSubtypeSettingsManager = EJBHelper
                .getInstance().getEjb(CollateralSubtypeSettingsManager.class);
        List<CollateralSubtypeSettings> subtypeSettings = collateralSubtypeSettingsManager
                .getCollateralSubtypeSettings(in.getCollateralCode(), null, null, null, null);

        if (null != subtypeSettings && subtypeSettings.size() == 1) {
            CollateralSubtypeSettings settings = subtypeSettings.get(0);
            tempFunctionalUnit.setCollateralTypeSettings(settings);
        }
        logger.debug("map FunctionalUnit.collateralTypeSettings <- "
                + tempFunctionalUnit.getCollateralTypeSettings());
        logger.debug("maping FunctionalUnit.PropertyCertificates...");
        // The certificate set is created before any certificate is added, so the loop below can
        // always add to it.
        if (null == tempFunctionalUnit.getPropertyCertificates()) {
            tempFunctionalUnit.setPropertyCertificates(new HashSet<PropertyCertificate>());
        }
        // Each converted certificate is linked to this unit, and every asset item it holds is
        // moved under this unit by setting the item's asset. For example, two certificates holding
        // three items and one item give the unit two certificates and four asset items.
        if (in.getOwnershipCertificatesLegacy() != null) {
            Set<PropertyCertificate> propertyCertificates = realEstateConverter(
                    in.getOwnershipCertificatesLegacy(), out);
            for (PropertyCertificate certificate : propertyCertificates) {
                certificate.setFunctionalUnit(tempFunctionalUnit);
                tempFunctionalUnit.getPropertyCertificates().add(certificate);

                if (null == tempFunctionalUnit.getAssetItems())
                    tempFunctionalUnit.setAssetItems(new HashSet<>());
                for (RealEstateAssetItem item : certificate.getRealEstateAssetItems()) {
                    tempFunctionalUnit.getAssetItems().add(item);
                    item.setAsset(tempFunctionalUnit);
                }
            }
            logger.debug("END maping FunctionalUnit.PropertyCertificates...");
        }

        logger.debug("maping FunctionalUnit nonRegisteredRealEstates");
        // This check covers responses without legacy certificates, where the loop above never
        // created the asset item set.
        if (null == tempFunctionalUnit.getAssetItems())
            tempFunctionalUnit.setAssetItems(new HashSet<>());
        if (null != in.getNonRegisteredRealEstatesLegacy()
                && null != in.getNonRegisteredRealEstatesLegacy().getNonRegisteredRealEstate()) {
            for (NonRegisteredRealEstate nonRegisteredRealEstate : in.getNonRegisteredRealEstatesLegacy()
                    .getNonRegisteredRealEstate()) {
                // Each non-registered real estate becomes a NonRegisteredREAI. Its description is
                // written to both the real-estate description and the generic description. Its
                // real-estate id is taken from its technical key before it is first saved.
                NonRegisteredREAI item = new NonRegisteredREAI();
                item.setRealEstateDescription(nonRegisteredRealEstate.getRealEstateDescription());
                item.setDescription(item.getRealEstateDescription());
                item.setRealEstateID(item.getTechnicalKey());
                tempFunctionalUnit.getAssetItems().add(item);
                item.setAsset(tempFunctionalUnit);
                crudManager.save(item, MethodExecutionContextTreadLocal.get());
                logger.debug("map FunctionalUnit.assetItems <- ADD " + item + " " + item.getDescription());
            }
        }
        // The under-construction flag and region are always copied. GPS coordinates are set only
        // when a location is present. BigDecimal.valueOf converts each double through its shortest
        // decimal string, so a latitude of 50.08 is stored as exactly 50.08.
        tempFunctionalUnit.setUnderConstruction(in.isUnderConstruction());
        tempFunctionalUnit.setRegion(in.getRegion());
        if (in.getGpslocation() != null) {
            tempFunctionalUnit.setLatitude(BigDecimal.valueOf(in.getGpslocation().getLatitude()));
            tempFunctionalUnit.setLongitude(BigDecimal.valueOf(in.getGpslocation().getLongtitude()));
        }
        logger.debug("END maping FunctionalUnit nonRegisteredRealEstates");
        logger.debug("END FunctionalUnit mapping");
        crudManager.save(tempFunctionalUnit, MethodExecutionContextTreadLocal.get());
        return tempFunctionalUnit;
    }

    /**
     * Converts legacy ownership certificates into PropertyCertificate entities, one per incoming
     * certificate. Each real estate listed on a certificate yields one asset item for each part it
     * carries. Those items link to separately created real-estate records through relationship
     * entities.
     */
    private Set<PropertyCertificate> realEstateConverter(LegacyOwnershipCertificates in, List jpaBuilder) {
        Set<PropertyCertificate> propertyCertificates = new HashSet<PropertyCertificate>();
        // A null input yields null rather than an empty set. The only caller checks for null
        // before calling.
        if (null == in) {
            return null;
        }

        for (LegacyOwnershipCertificate ownershipCertificate : in.getOwnershipCertificate()) {
            // convert
            PropertyCertificate propertyCertificate = new PropertyCertificate();
            logger.debug("Create PropertyCertificate");
            crudManager.save(propertyCertificate, MethodExecutionContextTreadLocal.get());
            propertyCertificates.add(propertyCertificate);

            // The numeric ownership certificate number is stored as text; for example, 1523
            // becomes "1523".
            propertyCertificate
                    .setOwnershipCertificateNumber(Integer
                            .toString(ownershipCertificate.getOwnershipCertificateNumber()));
            logger.debug("map PropertyCertificate.ownershipCertificateNumber <- "
                    + propertyCertificate.getOwnershipCertificateNumber());

            propertyCertificate.setCadastreTerritory(ownershipCertificate.getCadastreTerritory());
            logger.debug("map PropertyCertificate.cadastreTerritory <- "
                    + propertyCertificate.getCadastreTerritory());

            logger.debug("Create realEstates items...");
            // A single legacy real estate may carry a building, a unit, a lot and a construction
            // right at once. Each part that is present becomes its own asset item, typed BUILDING,
            // UNIT, LOT or BRIGHT. For example, an entry with both a lot and a building adds two
            // items to this certificate.
            for (LegacyRealEstate realEstate : ownershipCertificate.getRealEstates().getRealEstate()) {
                RealEstateAssetItem item;

                if (null == propertyCertificate.getRealEstateAssetItems())
                    propertyCertificate.setRealEstateAssetItems(new HashSet<RealEstateAssetItem>());

                if (null != realEstate.getBuilding()) {
                    item = convertBuildingItem(realEstate.getBuilding(), jpaBuilder, propertyCertificate);
                    item.setPropertyCertificate(propertyCertificate);
                    item.setRealEstateType("BUILDING");
                    propertyCertificate.getRealEstateAssetItems().add(item);
                    crudManager.save(item, MethodExecutionContextTreadLocal.get());
                }
                if (null != realEstate.getBuildingUnit()) {
                    item = convertBuildingUnitItem(realEstate.getBuildingUnit(), jpaBuilder, propertyCertificate);
                    item.setPropertyCertificate(propertyCertificate);
                    item.setRealEstateType("UNIT");
                    propertyCertificate.getRealEstateAssetItems().add(item);
                    crudManager.save(item, MethodExecutionContextTreadLocal.get());
                }
                if (null != realEstate.getLot()) {
                    item = convertLotItem(realEstate.getLot(), jpaBuilder, propertyCertificate);
                    item.setPropertyCertificate(propertyCertificate);
                    item.setRealEstateType("LOT");
                    propertyCertificate.getRealEstateAssetItems().add(item);
                    crudManager.save(item, MethodExecutionContextTreadLocal.get());
                    // A lot that lists no buildings also gets a standalone Lot real-estate record
                    // through convertLot, and that record is saved there. For a lot that has
                    // buildings, convertLotItem has already created Building records and linked
                    // them from the item.
                    if ((realEstate.getLot().getLotBuildings() == null)
                            || CollectionUtils.isEmpty(realEstate.getLot().getLotBuildings().getLotBuilding()))
                        convertLot(realEstate.getLot(), jpaBuilder, propertyCertificate);
                }
                if (null != realEstate.getConstructionRight()) {
                    item = convertConstructionRightItem(realEstate.getConstructionRight(), jpaBuilder,
                            propertyCertificate);
                    item.setPropertyCertificate(propertyCertificate);
                    item.setRealEstateType("BRIGHT");
                    propertyCertificate.getRealEstateAssetItems().add(item);
                    crudManager.save(item, MethodExecutionContextTreadLocal.get());
                }
            }
            // The certificate is saved first. Then a second pass runs over all of its items, but
            // only after every item has been filled and linked. This pass sets each item's
            // real-estate id from its technical key, computes its description through the
            // inherited description manager, marks it CREATED and saves it.
            crudManager.save(propertyCertificate, MethodExecutionContextTreadLocal.get());
            for (RealEstateAssetItem item : propertyCertificate.getRealEstateAssetItems()) {
                item.setRealEstateID(item.getTechnicalKey());
                getDescriptionManager().calculateDescription(item);
                logger.debug("generated technikal key: " + item.getRealEstateID());
                item.setState(DefaultStateMachine.Status.CREATED.name());
                crudManager.save(item, MethodExecutionContextTreadLocal.get());
            }
            logger.debug("END RealEstates items mapping");
            logger.debug("END PropertyCertificate mapping");
        }
        return propertyCertificates;
    }

    /**
     * Building asset item. Of the item converters, only this one adds its item to the output list.
     * Code fields go through the CDM mapping. Each lot listed on the building becomes a Lot
     * real-estate record that is linked from this item.
     */
    private RealEstateAssetItem convertBuildingItem(LegacyBuilding realEstate, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        BuildingREAI building = new BuildingREAI();
        jpaBuilder.add(building);
        crudManager.save(building, MethodExecutionContextTreadLocal.get());
        building.setCadastreBuildingNumber(realEstate.getCadastreBuildingNumber());
        logger.debug("map BuildingREAI.cadastreBuildingNumber <- " + building.getCadastreBuildingNumber());
        building.setCadastreBuildingType(getMappedCodeValue(CodeTableMapSystem.CDM, building, "cadastreBuildingType",
                realEstate.getCadastreBuildingType()));
        logger.debug("map BuildingREAI.cadastreBuildingType <- " + building.getCadastreBuildingType());

        // Usage and city part are mapped only when present. The building type is always passed to
        // the mapping, even when it is null.
        if (null != realEstate.getCadastreBuildingUsage()) {
            building.setCadastreBuildingUsage(getMappedCodeValue(CodeTableMapSystem.CDM, building,
                    "cadastreBuildingUsage", realEstate.getCadastreBuildingUsage()));
        }
        logger.debug("map BuildingREAI.cadastreBuildingUsage <- " + building.getCadastreBuildingUsage());
        if (null != realEstate.getCadastreCityPart()) {
            building.setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM, building, "cadastreCityPart",
                    realEstate.getCadastreCityPart()));
        }
        logger.debug("  map BuildingREAI.cadastreCityPart <- " + building.getCadastreCityPart());
        if (null != realEstate.getCadastreBuildingUsage()) {
            building.setCadastreBuildingUsage(getMappedCodeValue(CodeTableMapSystem.CDM, building,
                    "cadastreBuildingUsage", realEstate.getCadastreBuildingUsage()));
        }
        logger.debug("  map Building.cadastreBuildingUsage <- " + building.getCadastreBuildingUsage());

        logger.debug("Create connections...");
        // Both the lots wrapper and its list are null-checked. Each lot is turned into a full Lot
        // record, which may in turn create Building records for its own lot buildings. Each lot is
        // linked with a REAI relationship whose source is this item.
        if (null != realEstate.getLots() && null != realEstate.getLots().getLot()) {
            for (LegacyLot lot : realEstate.getLots().getLot()) {
                createRealEstateItemRelation(building, lot, jpaBuilder, propertyCertificate);
            }
        }
        crudManager.save(building, MethodExecutionContextTreadLocal.get());

        return building;
    }

    /**
     * Building-unit asset item. Its type and usage codes go through the CDM mapping. The unit's
     * building becomes a Building record, and each listed lot becomes a Lot record. Each of these
     * is linked from this item, and the item is saved again after all links exist.
     */
    private RealEstateAssetItem convertBuildingUnitItem(LegacyBuildingUnit realEstate, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        BuildingUnitREAI assetItem = new BuildingUnitREAI();
        crudManager.save(assetItem, MethodExecutionContextTreadLocal.get());
        assetItem.setCadastreBuildingNumber(realEstate.getCadastreBuildingNumber());
        logger.debug("map BuildingUnitREAI.cadastreBuildingNumber <- " + assetItem.getCadastreBuildingNumber());
        assetItem.setCadastreBuildingUnitNumber(realEstate.getCadastreBuildingUnitNumber());
        logger.debug("map BuildingUnitREAI.cadastreBuildingUnitNumber <- "
                + assetItem.getCadastreBuildingUnitNumber());
        assetItem.setCadastreBuildingUnitType(getMappedCodeValue(CodeTableMapSystem.CDM, assetItem,
                "cadastreBuildingUnitType", realEstate.getCadastreBuildingUnitType()));
        logger.debug("map BuildingUnitREAI.cadastreBuildingUnitType <- "
                + assetItem.getCadastreBuildingUnitType());
        if (null != realEstate.getCadastreBuildingUnitUsage()) {
            assetItem.setCadastreBuildingUnitUsage(getMappedCodeValue(CodeTableMapSystem.CDM, assetItem,
                    "cadastreBuildingUnitUsage", realEstate.getCadastreBuildingUnitUsage()));
        }
        logger.debug("map BuildingUnitREAI.cadastreBuildingUnitUsage <- "
                + assetItem.getCadastreBuildingUnitUsage());
        logger.debug("Create connections...");
        if (null != realEstate.getBuilding()) {
            createRealEstateItemRelation(assetItem, realEstate.getBuilding(), jpaBuilder, propertyCertificate);
        }
        if ((realEstate.getLots() != null) && CollectionUtils.isNotEmpty(realEstate.getLots().getLot())) {
            for (LegacyLot lot : realEstate.getLots().getLot()) {
                createRealEstateItemRelation(assetItem, lot, jpaBuilder, propertyCertificate);
            }
        }
        crudManager.save(assetItem, MethodExecutionContextTreadLocal.get());

        return assetItem;
    }

    /**
     * Lot asset item. Its evidence type, numbering type, category and usage codes go through the
     * CDM mapping, while the area and the main and additional lot numbers are copied as received.
     * Each of its lot buildings becomes a Building record linked from this item.
     */
    private RealEstateAssetItem convertLotItem(LegacyLot realEstate, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        LotREAI lot = new LotREAI();
        crudManager.save(lot, MethodExecutionContextTreadLocal.get());
        lot.setCadastreLotEvidenceType(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotEvidenceType",
                realEstate.getCadastreLotEvidenceType()));
        logger.debug("map LotREAI.cadastreLotEvidenceType <- " + lot.getCadastreLotEvidenceType());
        lot.setCadastreLotNumberingType(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotNumberingType",
                realEstate.getCadastreLotNumberingType()));
        logger.debug("map LotREAI.cadastreLotNumberingType <- " + lot.getCadastreLotNumberingType());
        lot.setCadastreLotArea(realEstate.getCadastreLotArea());
        logger.debug("map LotREAI.cadastreLotArea <- " + lot.getCadastreLotArea());
        lot.setCadastreLotCategory(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotCategory",
                realEstate.getCadastreLotCategory()));
        logger.debug("map LotREAI.cadastreLotCategory <- " + lot.getCadastreLotCategory());
        lot.setCadastreLotUsage(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotUsage",
                realEstate.getCadastreLotUsage()));
        logger.debug("map LotREAI.cadastreLotUsage <- " + lot.getCadastreLotUsage());
        lot.setCadastreLotNumberAdditional(realEstate.getCadastreLotNumberAdditional());
        logger.debug("map LotREAI.cadastreLotNumberAdditional <- " + lot.getCadastreLotNumberAdditional());
        lot.setCadastreLotNumberMain(realEstate.getCadastreLotNumberMain());
        logger.debug("map LotREAI.cadastreLotNumberMain <- " + lot.getCadastreLotNumberMain());

        // When simplified-evidence data is present, a LotSimplifiedEvidenceREAI is created and
        // linked in both directions. Its lot-origin code is mapped, and it is saved before the
        // lot's final save.
        if (null != realEstate.getIdSimplyfiedEvidence()) {
            lot.setLotSimEvidenceReai(new LotSimplifiedEvidenceREAI());
            lot.getLotSimEvidenceReai().setLotReai(lot);
            lot.getLotSimEvidenceReai().setCadastreLotOrigin(
                    getMappedCodeValue(CodeTableMapSystem.CDM, lot.getLotSimEvidenceReai(), "cadastreLotOrigin",
                            realEstate.getIdSimplyfiedEvidence().getCadastreLotOrigin()));
            logger.debug("map LotREAI.lotSimEvidenceReai.cadastreLotOrigin <- "
                    + lot.getLotSimEvidenceReai().getCadastreLotOrigin());
            crudManager.save(lot.getLotSimEvidenceReai(), MethodExecutionContextTreadLocal.get());
        }
        // The incoming LotBuilding objects are handed over as they are.
        // createRealEstateItemRelation rebuilds each one as a LegacyBuilding before converting it.
        if (null != realEstate.getLotBuildings() && null != realEstate.getLotBuildings().getLotBuilding()) {
            for (LotBuilding building : realEstate.getLotBuildings().getLotBuilding()) {
                createRealEstateItemRelation(lot, building, jpaBuilder, propertyCertificate);
            }
        }
        crudManager.save(lot, MethodExecutionContextTreadLocal.get());

        return lot;
    }

    /**
     * Construction-right asset item. Its validity end date is converted from the XML calendar, and
     * stays null when missing. Each usage becomes a ConstructionRightUsageREAI that points back to
     * this right and is saved on its own. The usage code is copied as received.
     */
    private RealEstateAssetItem convertConstructionRightItem(LegacyConstructionRight realEstate,
            List jpaBuilder, PropertyCertificate propertyCertificate) {
        ConstructionRightREAI constructionRight = new ConstructionRightREAI();
        crudManager.save(constructionRight, MethodExecutionContextTreadLocal.get());
        constructionRight.setValidTo(xmlCalendarToDate(realEstate.getValidTo()));
        logger.debug("map ConstructionRightREAI.validTo <- " + constructionRight.getValidTo());
        if (null != realEstate.getConstructionRightUsages()) {
            for (LegacyConstructionRightUsage usage : realEstate.getConstructionRightUsages()
                    .getConstructionRightUsage()) {

                ConstructionRightUsageREAI constructionRightUsage = new ConstructionRightUsageREAI();
                constructionRightUsage.setConstructionRightUsage(usage.getConstructionRightUsage());
                constructionRightUsage.setConstructionRight(constructionRight);
                logger.debug("map ConstructionRightREAI.constructionRightUsage <- ADD "
                        + constructionRightUsage.getConstructionRightUsage());
                crudManager.save(constructionRightUsage, MethodExecutionContextTreadLocal.get());
            }
        }
        logger.debug("  Create connections...");
        // Each lot listed on the construction right becomes a Lot record that is linked from this
        // item. This follows the same pattern as buildings and units.
        if (null != realEstate.getLots() && null != realEstate.getLots().getLot()) {

            for (LegacyLot lot : realEstate.getLots().getLot()) {
                createRealEstateItemRelation(constructionRight, lot, jpaBuilder, propertyCertificate);
            }
        }
        crudManager.save(constructionRight, MethodExecutionContextTreadLocal.get());

        return constructionRight;
    }

    /**
     * Builds a Building real-estate record, as opposed to an asset item. Each of its lots becomes
     * a Lot record, linked by a RealEstateRelationship from the building to the lot. Related
     * ownership certificate data is copied onto it. It then gets its id from its technical key,
     * state CREATED and type BUILDING, and is saved.
     */
    private RealEstate convertBuilding(LegacyBuilding realEstate, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        Building building = new Building();
        crudManager.save(building, MethodExecutionContextTreadLocal.get());
        building.setCadastreBuildingNumber(realEstate.getCadastreBuildingNumber());
        logger.debug("  map Building.cadastreBuildingNumber <- " + building.getCadastreBuildingNumber());

        if (null != realEstate.getCadastreCityPart()) {
            building.setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM, building, "cadastreCityPart",
                    realEstate.getCadastreCityPart()));
        }
        logger.debug("  map Building.cadastreCityPart <- " + building.getCadastreCityPart());
        building.setCadastreBuildingType(getMappedCodeValue(CodeTableMapSystem.CDM, building, "cadastreBuildingType",
                realEstate.getCadastreBuildingType()));
        logger.debug("  map Building.cadastreBuildingType <- " + building.getCadastreBuildingType());
        if (null != realEstate.getCadastreBuildingUsage()) {
            building.setCadastreBuildingUsage(getMappedCodeValue(CodeTableMapSystem.CDM, building,
                    "cadastreBuildingUsage", realEstate.getCadastreBuildingUsage()));
        }
        logger.debug("  map Building.cadastreBuildingUsage <- " + building.getCadastreBuildingUsage());

        logger.debug("  Create connections...");

        if (null != realEstate.getLots() && null != realEstate.getLots().getLot()) {
            for (LegacyLot lot : realEstate.getLots().getLot()) {
                // convertLot always returns a Lot, so the cast holds. The relationship goes from
                // the building as parent to the lot as child.
                Lot convertedLot = (Lot) convertLot(lot, jpaBuilder, propertyCertificate);
                createRealEstateRelation(building, convertedLot, jpaBuilder);
            }
        }

        convertOwnershipCertificate(realEstate, building, propertyCertificate);
        building.setRealEstateID(building.getTechnicalKey());
        building.setState(DefaultStateMachine.Status.CREATED.name());
        building.setRealEstateType("BUILDING");

        crudManager.save(building, MethodExecutionContextTreadLocal.get());

        return building;
    }

    /**
     * Copies the related ownership certificate onto a real-estate record, when one is present. The
     * cadastre territory is mapped through CDM only when present. The certificate number is always
     * turned into text, so 88 becomes "88".
     */
    private void convertOwnershipCertificate(LegacyBuilding realEstate, RealEstate colmanRealEstate,
            PropertyCertificate propertyCertificate) {
        if (realEstate.getRelatedOwnershipCertificate() != null) {
            if (realEstate.getRelatedOwnershipCertificate().getCadastreTerritory() != null)
                colmanRealEstate.setCadastreTerritory(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                        "cadastreTerritory", realEstate.getRelatedOwnershipCertificate()
                                .getCadastreTerritory()));
            colmanRealEstate.setOwnershipCertificateNumber(Integer.toString(realEstate
                    .getRelatedOwnershipCertificate().getOwnershipCertificateNumber()));
        }
    }

    /**
     * Builds a BuildingUnit real-estate record. The number fields and the unit type are copied as
     * received. When a building is given, it is converted into a Building record, with its lots,
     * and linked by a relationship from the unit to the building.
     */
    private RealEstate convertBuildingUnit(LegacyBuildingUnit realEstate, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        BuildingUnit buildingUnit = new BuildingUnit();
        crudManager.save(buildingUnit, MethodExecutionContextTreadLocal.get());
        buildingUnit.setCadastreBuildingNumber(realEstate.getCadastreBuildingNumber());
        logger.debug("  map BuildingUnit.cadastreBuildingNumber <- " + buildingUnit.getCadastreBuildingNumber());
        buildingUnit.setCadastreBuildingUnitNumber(realEstate.getCadastreBuildingUnitNumber());
        logger.debug("  map BuildingUnit.cadastreBuildingUnitNumber <- "
                + buildingUnit.getCadastreBuildingUnitNumber());
        buildingUnit.setCadastreBuildingUnitType(realEstate.getCadastreBuildingUnitType());
        logger.debug("  map BuildingUnit.cadastreBuildingUnitType <- "
                + buildingUnit.getCadastreBuildingUnitType());

        logger.debug("  Create connections...");

        if (null != realEstate.getBuilding()) {
            RealEstate building = null;
            building = convertBuilding(realEstate.getBuilding(), jpaBuilder, propertyCertificate);
            createRealEstateRelation(buildingUnit, building, jpaBuilder);
        }

        crudManager.save(buildingUnit, MethodExecutionContextTreadLocal.get());

        return buildingUnit;
    }

    /**
     * Builds a ConstructionRight real-estate record. Each usage is mapped through CDM and linked
     * in both directions, with the set created on the first usage. Each listed lot becomes a Lot
     * record that is linked from the right.
     */
    private RealEstate convertConstructionRight(LegacyConstructionRight realEstate, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        ConstructionRight constructionRight = new ConstructionRight();
        crudManager.save(constructionRight, MethodExecutionContextTreadLocal.get());
        constructionRight.setValidTo(xmlCalendarToDate(realEstate.getValidTo()));
        logger.debug("  map ConstructionRight.validTo <- " + constructionRight.getValidTo());
        if (null != realEstate.getConstructionRightUsages()) {
            for (LegacyConstructionRightUsage usage : realEstate.getConstructionRightUsages()
                    .getConstructionRightUsage()) {
                ConstructionRightUsage colmanUsage = new ConstructionRightUsage();
                colmanUsage.setConstructionRightUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanUsage,
                        "constructionRightUsage", usage.getConstructionRightUsage()));
                logger.debug("  map ConstructionRight.constructionRightUsage <- ADD "
                        + colmanUsage.getConstructionRightUsage());

                if (null == constructionRight.getConstructionRightUsages())
                    constructionRight.setConstructionRightUsages(new HashSet<ConstructionRightUsage>());
                constructionRight.getConstructionRightUsages().add(colmanUsage);
                colmanUsage.setConstructionRight(constructionRight);
                crudManager.save(colmanUsage, MethodExecutionContextTreadLocal.get());
            }
        }

        logger.debug("  Create connections...");

        if (null != realEstate.getLots() && null != realEstate.getLots().getLot()) {
            for (LegacyLot lot : realEstate.getLots().getLot()) {
                Lot colmanLot = (Lot) convertLot(lot, jpaBuilder, propertyCertificate);
                createRealEstateRelation(constructionRight, colmanLot, jpaBuilder);
            }
        }

        crudManager.save(constructionRight, MethodExecutionContextTreadLocal.get());

        return constructionRight;
    }

    private RealEstate convertLegacyLot(LegacyLot realEstate, List jpaBuilder) {
        Lot lot = new Lot();
        lot.setCadastreLotNumberAdditional(realEstate.getCadastreLotNumberAdditional());
        lot.setCadastreLotNumberMain(realEstate.getCadastreLotNumberMain());

        crudManager.save(lot, MethodExecutionContextTreadLocal.get());

        return lot;
    }

    /**
     * Builds a Lot real-estate record. It maps the lot codes, attaches simplified evidence when
     * present and copies ownership certificate data. It then sets the id, state and type, and
     * saves the lot. Only after that save are its lot buildings converted and linked, so the Lot
     * already has its final fields when the relationships are written.
     */
    private RealEstate convertLot(LegacyLot realEstate, List jpaBuilder, PropertyCertificate propertyCertificate) {
        Lot lot = new Lot();
        crudManager.save(lot, MethodExecutionContextTreadLocal.get());
        lot.setCadastreLotEvidenceType(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotEvidenceType",
                realEstate.getCadastreLotEvidenceType()));
        logger.debug("  map Lot.cadastreLotEvidenceType <- " + lot.getCadastreLotEvidenceType());
        lot.setCadastreLotNumberingType(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotNumberingType",
                realEstate.getCadastreLotNumberingType()));
        logger.debug("  map Lot.cadastreLotNumberingType <- " + lot.getCadastreLotNumberingType());
        lot.setCadastreLotArea(realEstate.getCadastreLotArea());
        logger.debug("  map Lot.cadastreLotArea <- " + lot.getCadastreLotArea());
        lot.setCadastreLotCategory(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotCategory",
                realEstate.getCadastreLotCategory()));
        logger.debug("  map Lot.cadastreLotCategory <- " + lot.getCadastreLotCategory());
        lot.setCadastreLotUsage(getMappedCodeValue(CodeTableMapSystem.CDM, lot, "cadastreLotUsage",
                realEstate.getCadastreLotUsage()));
        logger.debug("  map Lot.cadastreLotUsage <- " + lot.getCadastreLotUsage());
        lot.setCadastreLotNumberAdditional(realEstate.getCadastreLotNumberAdditional());
        logger.debug("  map Lot.cadastreLotNumberAdditional <- " + lot.getCadastreLotNumberAdditional());
        lot.setCadastreLotNumberMain(realEstate.getCadastreLotNumberMain());
        logger.debug("  map Lot.cadastreLotNumberMain <- " + lot.getCadastreLotNumberMain());

        // The simplified evidence is linked in both directions, added to the output list and saved
        // before the lot's own final save.
        if (null != realEstate.getIdSimplyfiedEvidence()) {
            LotSimplifiedEvidence simplifiedEvidence = new LotSimplifiedEvidence();
            simplifiedEvidence.setCadastreLotOrigin(getMappedCodeValue(CodeTableMapSystem.CDM, simplifiedEvidence,
                    "cadastreLotOrigin", realEstate.getIdSimplyfiedEvidence().getCadastreLotOrigin()));
            logger.debug("  map Lot.lotSimEvidenceReai.cadastreLotOrigin <- "
                    + simplifiedEvidence.getCadastreLotOrigin());
            lot.setLotSimplifiedEvidence(simplifiedEvidence);
            simplifiedEvidence.setLot(lot);
            jpaBuilder.add(simplifiedEvidence);
            crudManager.save(simplifiedEvidence, MethodExecutionContextTreadLocal.get());
        }

        convertOwnershipCertificate(realEstate, lot, propertyCertificate);
        lot.setRealEstateID(lot.getTechnicalKey());
        lot.setState(DefaultStateMachine.Status.CREATED.name());
        lot.setRealEstateType("LOT");

        crudManager.save(lot, MethodExecutionContextTreadLocal.get());

        if (null != realEstate.getLotBuildings() && null != realEstate.getLotBuildings().getLotBuilding()) {
            for (LotBuilding lotBuilding : realEstate.getLotBuildings().getLotBuilding()) {
                // Each LotBuilding is rebuilt as a LegacyBuilding so that convertBuilding can be
                // reused. Only the number, type, usage, city part and related certificate are
                // copied; no lots are set on it. The relationship runs from the lot as parent to
                // the building as child.
                LegacyBuilding buildingToLot = new LegacyBuilding();
                buildingToLot.setCadastreBuildingNumber(lotBuilding.getCadastreBuildingNumber());
                buildingToLot.setCadastreBuildingType(lotBuilding.getCadastreBuildingType());
                buildingToLot.setCadastreBuildingUsage(lotBuilding.getCadastreBuildingUsage());
                buildingToLot.setCadastreCityPart(lotBuilding.getCadastreCityPart());
                buildingToLot.setRelatedOwnershipCertificate(lotBuilding.getRelatedOwnershipCertificate());
                Building building = (Building) convertBuilding(buildingToLot, jpaBuilder, propertyCertificate);
                createRealEstateRelation(lot, building, jpaBuilder);
            }
        }
        return lot;
    }

    /**
     * Same as the building overload, but reads the related certificate from a legacy lot. The
     * territory is mapped only when present, and the number is always converted to text.
     */
    private void convertOwnershipCertificate(LegacyLot realEstate, RealEstate colmanRealEstate,
            PropertyCertificate propertyCertificate) {
        if (realEstate.getRelatedOwnershipCertificate() != null) {
            if (realEstate.getRelatedOwnershipCertificate().getCadastreTerritory() != null)
                colmanRealEstate.setCadastreTerritory(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                        "cadastreTerritory", realEstate.getRelatedOwnershipCertificate()
                                .getCadastreTerritory()));
            colmanRealEstate.setOwnershipCertificateNumber(Integer.toString(realEstate
                    .getRelatedOwnershipCertificate().getOwnershipCertificateNumber()));
        }
    }

    /**
     * Creates one RealEstateRelationship from parent to child. It adds the relationship to the
     * parent's outgoing set and the child's incoming set, creating either set when it is null. It
     * refreshes both real-estate ids from their technical keys, then saves the relationship and
     * both ends. For example, a building with two lots gets two outgoing relationships, and each
     * lot gets one incoming relationship.
     */
    private void createRealEstateRelation(RealEstate parent, RealEstate child, List jpaBuilder) {
        RealEstateRelationship relationship = new RealEstateRelationship();

        relationship.setRealEstateFrom(parent);
        relationship.setRealEstateTo(child);
        if (null == parent.getRealEstateRelFrom())
            parent.setRealEstateRelFrom(new HashSet<RealEstateRelationship>());
        parent.getRealEstateRelFrom().add(relationship);
        if (null == child.getRealEstateRelTo())
            child.setRealEstateRelTo(new HashSet<RealEstateRelationship>());
        child.getRealEstateRelTo().add(relationship);
        parent.setRealEstateID(parent.getTechnicalKey());
        child.setRealEstateID(child.getTechnicalKey());
        crudManager.save(relationship, MethodExecutionContextTreadLocal.get());
        crudManager.save(parent, MethodExecutionContextTreadLocal.get());
        crudManager.save(child, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Links an asset item to a new real-estate record built from the given input. The input's
     * runtime type picks the converter. A LotBuilding is first rebuilt as a LegacyBuilding from
     * its five fields. Any other type leaves the item null, which is what the second
     * Assert.notNull check is there to catch. The REAI relationship is added to both ends and
     * saved, together with both ends.
     */
    private void createRealEstateItemRelation(RealEstateAssetItem parent, Object input, List jpaBuilder,
            PropertyCertificate propertyCertificate) {
        Assert.notNull(input, "RealEstate must be not null!");
        RealEstate item = null;
        if (input instanceof LegacyBuilding) {
            item = convertBuilding((LegacyBuilding) input, jpaBuilder, propertyCertificate);
        } else if (input instanceof LotBuilding) {
            LotBuilding lotBuilding = (LotBuilding) input;
            LegacyBuilding building = new LegacyBuilding();
            building.setCadastreBuildingNumber(lotBuilding.getCadastreBuildingNumber());
            building.setCadastreBuildingType(lotBuilding.getCadastreBuildingType());
            building.setCadastreBuildingUsage(lotBuilding.getCadastreBuildingUsage());
            building.setCadastreCityPart(lotBuilding.getCadastreCityPart());
            building.setRelatedOwnershipCertificate(lotBuilding.getRelatedOwnershipCertificate());
            item = convertBuilding(building, jpaBuilder, propertyCertificate);
        } else if (input instanceof LegacyBuildingUnit) {
            item = convertBuildingUnit((LegacyBuildingUnit) input, jpaBuilder, propertyCertificate);
        } else if (input instanceof LegacyLot) {
            item = convertLot((LegacyLot) input, jpaBuilder, propertyCertificate);
        } else if (input instanceof LegacyConstructionRight) {
            item = convertConstructionRight((LegacyConstructionRight) input, jpaBuilder, propertyCertificate);
        }

        Assert.notNull(item, "RealEstateItem must be not null!");

        RealEstateRelationshipREAI relation = new RealEstateRelationshipREAI();

        relation.setRealEstateTo(item);
        relation.setRealEstateFrom(parent);
        if (null == parent.getRealEstateRelFrom())
            parent.setRealEstateRelFrom(new HashSet<RealEstateRelationshipREAI>());
        parent.getRealEstateRelFrom().add(relation);
        if (null == item.getRealEstateReaiRelTo())
            item.setRealEstateReaiRelTo(new HashSet<RealEstateRelationshipREAI>());
        item.getRealEstateReaiRelTo().add(relation);
        crudManager.save(relation, MethodExecutionContextTreadLocal.get());
        crudManager.save(parent, MethodExecutionContextTreadLocal.get());
        crudManager.save(item, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Builds a Supervision from the service data. Dates are converted, a missing finished date
     * becomes the current time, and prices and currency are copied. The liquidation period is
     * narrowed with intValue. The supervisor and expert user names are taken from the nested
     * supervizor and evaluator objects, when present. For a null input it returns a new
     * Supervision without saving it.
     */
    private Supervision supervisionConverter(
            cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Supervision in) {
        Supervision supervision = new Supervision();
        if (null == in) {
            return supervision;
        }
        logger.debug("Create Supervision");
        supervision.setEvaluationFinishedDate(in.getEvaluationFinishedDate() == null ? new Date()
                : xmlCalendarToDate(in.getEvaluationFinishedDate()));
        logger.debug("map Supervision.evaluationFinishedDate <- " + supervision.getEvaluationFinishedDate());
        supervision.setEvaluationOrderedDate(xmlCalendarToDate(in.getEvaluationOrderedDate()));
        logger.debug("map Supervision.evaluationOrderedDate <- " + supervision.getEvaluationOrderedDate());
        supervision.setEvaluationType(in.getEvaluationType());
        logger.debug("map Supervision.evaluationType <- " + supervision.getEvaluationType());

        supervision.setAppraisalMethod(in.getAppraisalMethod());
        logger.debug("map Supervision.AppraisalMethod <- " + supervision.getAppraisalMethod());
        supervision.setBaseValue(in.getCurrentStandardPrice());
        logger.debug("map Supervision.baseValue <- " + supervision.getBaseValue());
        supervision.setFutureStandardPrice(in.getFutureStandardPrice());
        logger.debug("map Supervision.futureStandardPrice <- " + supervision.getFutureStandardPrice());
        supervision.setReproductivePrice(in.getReproductivePrice());
        logger.debug("map Supervision.reproductivePrice <- " + supervision.getReproductivePrice());

        supervision.setEvaluationCurrency(in.getEvaluationCurrency());
        logger.debug("map Supervision.evaluationCurrency <- " + supervision.getEvaluationCurrency());
        supervision.setLiquidationPeriod(null != in.getLiquidationPeriod() ? new BigDecimal(in
                .getLiquidationPeriod().intValue()) : null);
        logger.debug("map Supervision.liquidationPeriod <- " + supervision.getLiquidationPeriod());
        supervision.setContractAppraiser(in.isContractAppraiser());
        logger.debug("map Supervision.contractAppraiser <- " + supervision.getContractAppraiser());
        supervision.setOriginalPrice(in.getOriginalPrice());
        logger.debug("map Supervision.originalPrice <- " + supervision.getOriginalPrice());

        // The supervisor user name is set only when a supervizor object is present; otherwise it
        // stays null.
        if (null != in.getSupervizor()) {
            supervision.setSupervisorUserName(in.getSupervizor().getUsername());
        }
        logger.debug("map Supervision.supervisorUserName <- " + supervision.getSupervisorUserName());

        if (null != in.getEvaluator()) {
            // TODO: userName attribute must be mapped to id
            if (null != in.getEvaluator().getEvaluatorId()) {
                supervision.setExpertUserName(in.getEvaluator().getEvaluatorId().getUsername());
            }
            // evaluator details are read but not mapped yet
            String additionalDegree = in.getEvaluator().getAdditionalDegree();
            String title = in.getEvaluator().getDegree();
            String firstName = in.getEvaluator().getForename();
            String lastName = in.getEvaluator().getSurname();
        }
        logger.debug("map Supervision.expertUserName <- " + supervision.getExpertUserName());

        // The supervision is saved before its risks exist. Inside the loop the supervision is
        // saved before each new Risk, which is the reverse of the order used for SpzResult risks.
        crudManager.save(supervision, MethodExecutionContextTreadLocal.get());
        // create Risk and link with supervision
        if (null != in.getRisks() && null != in.getRisks().getRisk()) {
            for (RealEstateRisk risk : in.getRisks().getRisk()) {
                String realEstateRisk = risk.getRealEstateRisk();
                Risk supervisionRisk = new Risk();
                if (null == supervision.getRisks())
                    supervision.setRisks(new HashSet<Risk>());
                supervisionRisk.setRealEstateRisk(risk.getRealEstateRisk());
                supervision.getRisks().add(supervisionRisk);
                supervisionRisk.setSupervision(supervision);
                crudManager.save(supervision, MethodExecutionContextTreadLocal.get());
                crudManager.save(supervisionRisk, MethodExecutionContextTreadLocal.get());
                logger.debug("map Supervision.risk.<-realEstateRisk " + supervisionRisk.getRealEstateRisk());
            }
        }

        logger.debug("END Supervision mapping");
        return supervision;
    }

    /**
     * Returns null for null. Otherwise it converts through GregorianCalendar, so a value with a
     * time-zone offset becomes a Date for the same instant.
     */
    private Date xmlCalendarToDate(XMLGregorianCalendar calendar) {
        if (null == calendar) {
            return null;
        }
		return calendar.toGregorianCalendar().getTime();
	}

    /**
     * The new format is recognised only when all three conditions hold: a functional unit exists,
     * it has an ownership certificates wrapper, and that wrapper's list is non-empty. Legacy
     * certificates alone do not count.
     */
    private boolean isNewFormatFromREV(GetEvaluationResultResponse in) {
        return (in.getFunctionalUnit() != null)
                && (in.getFunctionalUnit().getOwnershipCertificates() != null)
                && (CollectionUtils.isNotEmpty(in.getFunctionalUnit().getOwnershipCertificates()
                        .getOwnershipCertificate()));
    }

    /**
     * New-format path. The functional unit is filled by ModelConversationHandler instead of the
     * legacy builders here, and the request is flagged as new format. SpzResult and Supervision
     * are handled as in the old path, but they are not placed in the output list. The list is not
     * cleared, so the request is appended after whatever it already holds.
     */
    public void convertNewFormat(GetEvaluationResultResponse in, List out) {
        EvaluationRequest request = new EvaluationRequest();
        request.setNewFormatFromREV(Boolean.TRUE);
        request.setEvaluationId(Long.toString(in.getEvaluationId()));
        FunctionalUnit fu = new FunctionalUnit();
        // ModelConversationHandler is asked to fill the new FunctionalUnit from the incoming one.
        // Here the unit gets no back-reference to the request and no "modeled" state.
        ModelConversationHandler.getInstance().convert(in.getFunctionalUnit(), fu);
        request.setTempFunctionalUnit(fu);
        // The request is saved once its functional unit is attached, and again at the end once the
        // SpzResult, Supervision, legacy state and ready flag are set.
        crudManager.save(request, MethodExecutionContextTreadLocal.get());
        // create spzResult if present
        if (in.getSpzResult() != null) {
            SpzResult spzResult = spzResultConverter(in.getSpzResult());
            request.setSpzResult(spzResult);
            spzResult.setEvaluationRequest(request);
            crudManager.save(spzResult, MethodExecutionContextTreadLocal.get());
        }

        if (in.getSupervision() == null) {
            request.setEvaluationOldState(EvaluationRequestState.VFE.toString());
        } else {
            Supervision supervision = supervisionConverter(in.getSupervision());
            request.setEvaluationOldState(EvaluationRequestState.VFS.toString());
            request.setSupervision(supervision);
            supervision.setEvaluationRequest(request);
            crudManager.save(supervision, MethodExecutionContextTreadLocal.get());
        }
        if (in.getEvaluationState() != null) {
            request.setReady(in.getEvaluationState().isReady());
        }

        crudManager.save(request, MethodExecutionContextTreadLocal.get());
        out.add(request);
    }
}
