/*
 * Builds a set of real estate asset items from a cadastre-procedure response that can carry
 * buildings, building units, construction rights and lots. Each present collection is walked in
 * that order, and each element becomes a fresh item filled by a type-specific convert overload.
 * Nested lots and buildings become plain model objects linked to the item through relationship
 * objects and connection lists. Every item then passes through afterConvert, which sets its ID,
 * calculates its description while those relationship links are still attached, clears the links
 * and adds the item to the shared result set.
 */
package cz.talberia.colmanejb.esbintegration.converter.propertycertificate;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.Building;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.BuildingUnit;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.ConstructionRight;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetRealEstatesByCadastreProcedureResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.Lot;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.OwnershipCertificateReport;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts {@link GetRealEstatesByCadastreProcedureResponse KNProxy Real estates by cadastre procedure} to {@link RealEstateAssetItem Real estate items}
 */
@ModelConverter(sourceClass = GetRealEstatesByCadastreProcedureResponse.class, destinationClass = RealEstateAssetItem.class)
public class KNProxyRealEstatesByCadastreProcedureToRealEstateAssetItemConverter extends AbstractConverter implements
        InterfaceConverter<GetRealEstatesByCadastreProcedureResponse, Set<RealEstateAssetItem>> {

    /**
     * Log output from this class is filed under the OwnershipCertificateReport category, not under
     * this converter's own name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(OwnershipCertificateReport.class);

    @Override
    public Set<RealEstateAssetItem> convert(GetRealEstatesByCadastreProcedureResponse source) {
        // Items are collected in a HashSet, so two items that are equal under their equals method
        // end up stored once.
        Set<RealEstateAssetItem> result = new HashSet<RealEstateAssetItem>();
        // The second overload fills the set passed in, so callers can also gather items from
        // several responses into one set.
        this.convert(source, result);
        return result;
    }

    @Override
    public void convert(GetRealEstatesByCadastreProcedureResponse source, Set<RealEstateAssetItem> result) {

        // A missing collection in the response is skipped, so an empty response yields an empty
        // set rather than an error.
        if (source.getBuildings() != null) {
            for (Building bld : source.getBuildings().getBuilding()) {
                // Buildings are converted first, then building units, construction rights and
                // lots; every element produces its own new item.
                cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI convBld =
                        new cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI();
                this.convert(bld, convBld);
                this.afterConvert(convBld, result);
            }
        }

        if (source.getBuildingUnits() != null) {
            for (BuildingUnit buildingUnit : source.getBuildingUnits().getBuildingUnit()) {
                BuildingUnitREAI convBu = new BuildingUnitREAI();
                this.convert(buildingUnit, convBu);
                this.afterConvert(convBu, result);
            }
        }

        if (source.getConstructionRights() != null) {
            for (ConstructionRight constrRight : source.getConstructionRights().getConstructionRight()) {
                ConstructionRightREAI convConstRight = new ConstructionRightREAI();
                this.convert(constrRight, convConstRight);
                this.afterConvert(convConstRight, result);
            }
        }

        if (source.getLots() != null) {
            for (Lot lot : source.getLots().getLot()) {
                LotREAI convLot = new LotREAI();
                this.convert(lot, convLot);
                this.afterConvert(convLot, result);
            }
        }
    }

    private void afterConvert(RealEstateAssetItem item,
            Set<RealEstateAssetItem> result) {
        // The real estate ID is copied from whatever technical key the item holds at this point.
        item.setRealEstateID(item.getTechnicalKey());

        // Calculate description
        DescriptionManager dm = EJBHelper.getInstance().getEjb(DescriptionManager.class);
        // The description is calculated here while the relationships added by addReaiConnection
        // are still attached to the item, before the next step clears them.
        dm.calculateDescription(item);

        // Clear reaiFrom and put to result
        item.getRealEstateRelFrom().clear();
        result.add(item);
    }

    /**
     * Creates an REAI relationship that points from the asset item to a plain real estate object
     * and appends it to the item's outgoing relationship list.
     */
    private void addReaiConnection(RealEstateAssetItem reai,
            RealEstate realEstate) {
        RealEstateRelationshipREAI realEstateRel = new RealEstateRelationshipREAI();
        realEstateRel.setRealEstateFrom(reai);
        realEstateRel.setRealEstateTo(realEstate);

        reai.getRealEstateRelFrom().add(realEstateRel);
    }

    /**
     * Copies the unit's own numbers and then, when a building is present, turns it into a plain
     * Building, links it and borrows missing territory and building number from it.
     */
    private void convert(BuildingUnit source, BuildingUnitREAI result) {

        result.setCadastreBuildingUnitNumber(source.getCadastreBuildingUnitNumber());
        result.setOwnershipCertificateId(source.getOwnershipCertificateId());

        // The plain building is created before the null check but is used only when the source
        // unit carries a building.
        cz.talberia.colman.model.collateralsandassets.realestate.Building bld =
                new cz.talberia.colman.model.collateralsandassets.realestate.Building();

        Building sourceBuilding = source.getBuilding();
        if (sourceBuilding != null) {
            this.convert(sourceBuilding, bld);
            this.addReaiConnection(result, bld);

            // Fill missing values from the building
            if (result.getCadastreTerritory() == null) {
                result.setCadastreTerritory(bld.getCadastreTerritory());
            }
            if (result.getCadastreBuildingNumber() == null) {
                result.setCadastreBuildingNumber(bld.getCadastreBuildingNumber());
            }

            // The building is stored both as a relationship target and as the direct building
            // connection of the unit.
            result.setCadastreBuildingConnection(bld);
        }

    }

    /**
     * Each lot in the construction right's lot list becomes a plain Lot that is linked as a
     * relationship target and added to the lot connections, keeping the source order.
     */
    private void convert(ConstructionRight source,
            ConstructionRightREAI result) {
        result.setOwnershipCertificateId(source.getOwnershipCertificateId());

        if (source.getLotList() != null) {
            for (Lot sourceLot : source.getLotList().getLot()) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lot =
                        new cz.talberia.colman.model.collateralsandassets.realestate.Lot();
                this.convert(sourceLot, lot);
                this.addReaiConnection(result, lot);

                // Cadastre territory is taken from the first lot
                if (result.getCadastreTerritory() == null) {
                    // This reads the source lot, which holds the same territory the converted lot
                    // received when its own convert copied it.
                    result.setCadastreTerritory(sourceLot.getCadastreTerritory());
                }
                result.getCadastreLotConnections().add(lot);

            }
        }
    }

    /**
     * The building type and city part pass through getMappedCodeValue for the CDM code-table
     * system, keyed by the target object and its property name; the building number and
     * certificate ID are copied as they are.
     */
    private void convert(Building source, BuildingREAI result) {
        result.setCadastreBuildingType(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreBuildingType", source.getCadastreBuildingType()));
        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        result.setCadastreCityPart(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreCityPart", source.getCadastreCityPart()));
        result.setOwnershipCertificateId(source.getOwnershipCertificateId());

        // Identification lots are linked both through relationships and through the building's lot
        // connections list.
        if (source.getIdentificationLot() != null) {
            for (Lot sourceLot : source.getIdentificationLot().getLot()) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lot =
                        new cz.talberia.colman.model.collateralsandassets.realestate.Lot();
                this.convert(sourceLot, lot);
                this.addReaiConnection(result, lot);

                // Cadastre territory is taken from the first lot
                if (result.getCadastreTerritory() == null) {
                    result.setCadastreTerritory(lot.getCadastreTerritory());
                }
                result.getCadastreLotConnections().add(lot);
            }
        }
    }

    /**
     * Builds the plain Building attached to a building unit; unlike the REAI version it sets no
     * ownership certificate ID and links its lots only through plain RealEstateRelationship
     * objects.
     */
    private void convert(Building source,
            cz.talberia.colman.model.collateralsandassets.realestate.Building result) {
        result.setCadastreBuildingType(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreBuildingType", source.getCadastreBuildingType()));
        result.setCadastreBuildingNumber(source.getCadastreBuildingNumber());
        result.setCadastreCityPart(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreCityPart", source.getCadastreCityPart()));

        if (source.getIdentificationLot() != null) {
            for (Lot sourceLot : source.getIdentificationLot().getLot()) {
                cz.talberia.colman.model.collateralsandassets.realestate.Lot lot =
                        new cz.talberia.colman.model.collateralsandassets.realestate.Lot();
                this.convert(sourceLot, lot);

                // These relationships belong to the plain building, not to an asset item, so the
                // clearing in afterConvert does not remove them.
                RealEstateRelationship realEstateRel = new RealEstateRelationship();
                realEstateRel.setRealEstateFrom(result);
                realEstateRel.setRealEstateTo(lot);
                result.getRealEstateRelFrom().add(realEstateRel);

                // Cadastre territory is taken from the first lot
                if (result.getCadastreTerritory() == null) {
                    result.setCadastreTerritory(lot.getCadastreTerritory());
                }
            }
        }
    }

    /**
     * Fills a plain Lot and creates a LotSimplifiedEvidence that refers back to it, so the lot and
     * its evidence point to each other.
     */
    private void convert(Lot source, cz.talberia.colman.model.collateralsandassets.realestate.Lot result) {

        result.setCadastreLotEvidenceType(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreLotEvidenceType", source.getCadastreLotEvidenceType()));
        result.setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
        result.setCadastreLotNumberMain(source.getCadastreLotNumberMain());
        result.setCadastreLotNumberingType(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreLotNumberingType", source.getCadastreLotNumberingType()));
        result.setCadastreTerritory(source.getCadastreTerritory());

        LotSimplifiedEvidence les = new LotSimplifiedEvidence();

        les.setCadastreLotOrigin(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                les, "cadastreLotOrigin", source.getCadastreLotOrigin()));
        les.setOriginalCadastreTerritory(source.getOriginalCadastreTerritory());
        // The lot part is set only for a non-empty string that StringUtils.isNumber accepts; "3"
        // gives lot part 3, while "3a" or an empty name leaves it unset.
        if (!StringUtils.isEmpty(source.getCadastreLotPartName()) && StringUtils.isNumber(source.getCadastreLotPartName())) {
            les.setLotPart(Integer.parseInt(source.getCadastreLotPartName()));
        }

        // Both sides of the link are set here, so the evidence can reach its lot and the lot can
        // reach its evidence.
        les.setLot(result);
        result.setLotSimplifiedEvidence(les);
    }

    /**
     * Does the same mapping as the plain Lot overload but also copies the ownership certificate ID
     * and uses the REAI evidence type, linked back to the lot through setLotReai.
     */
    private void convert(Lot source, LotREAI result) {

        result.setCadastreLotEvidenceType(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreLotEvidenceType", source.getCadastreLotEvidenceType()));
        result.setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
        result.setCadastreLotNumberMain(source.getCadastreLotNumberMain());
        result.setCadastreLotNumberingType(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                result, "cadastreLotNumberingType", source.getCadastreLotNumberingType()));
        result.setCadastreTerritory(source.getCadastreTerritory());

        result.setOwnershipCertificateId(source.getOwnershipCertificateId());

        LotSimplifiedEvidenceREAI les = new LotSimplifiedEvidenceREAI();

        les.setCadastreLotOrigin(this.getMappedCodeValue(CodeTableMapSystem.CDM,
                les, "cadastreLotOrigin", source.getCadastreLotOrigin()));
        les.setOriginalCadastreTerritory(source.getOriginalCadastreTerritory());
        if (!StringUtils.isEmpty(source.getCadastreLotPartName()) && StringUtils.isNumber(source.getCadastreLotPartName())) {
            les.setLotPart(Integer.parseInt(source.getCadastreLotPartName()));
        }

        // As in the plain overload, the link is set on both the evidence and the lot.
        les.setLotReai(result);
        result.setLotSimEvidenceReai(les);
    }
}
