package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Building createBuilding() {
        return new Building();
    }

    public BuildingCadastreBlock createBuildingCadastreBlock() {
        return new BuildingCadastreBlock();
    }

    public BuildingCadastreBlocks createBuildingCadastreBlocks() {
        return new BuildingCadastreBlocks();
    }

    public BuildingLot createBuildingLot() {
        return new BuildingLot();
    }

    public BuildingUnit createBuildingUnit() {
        return new BuildingUnit();
    }

    public BuildingUnitBuilding createBuildingUnitBuilding() {
        return new BuildingUnitBuilding();
    }

    public BuildingUnitConstructionRight createBuildingUnitConstructionRight() {
        return new BuildingUnitConstructionRight();
    }

    public BuildingUnitLot createBuildingUnitLot() {
        return new BuildingUnitLot();
    }

    public BuildingUnitLots createBuildingUnitLots() {
        return new BuildingUnitLots();
    }

    public CadastreBuildingNumber createCadastreBuildingNumber() {
        return new CadastreBuildingNumber();
    }

    public CadastreBuildingNumbers createCadastreBuildingNumbers() {
        return new CadastreBuildingNumbers();
    }

    public ConstructionRight createConstructionRight() {
        return new ConstructionRight();
    }

    public ConstructionRightLot createConstructionRightLot() {
        return new ConstructionRightLot();
    }

    public ConstructionRightLots createConstructionRightLots() {
        return new ConstructionRightLots();
    }

    public ItemOrderNumber createItemOrderNumber() {
        return new ItemOrderNumber();
    }

    public Lot createLot() {
        return new Lot();
    }

    public LotBuilding createLotBuilding() {
        return new LotBuilding();
    }

    public LotSimlifiedEvidence createLotSimlifiedEvidence() {
        return new LotSimlifiedEvidence();
    }

    public NRRECadastreBlock createNRRECadastreBlock() {
        return new NRRECadastreBlock();
    }

    public NRRECadastreBlocks createNRRECadastreBlocks() {
        return new NRRECadastreBlocks();
    }

    public NonExistentRELot createNonExistentRELot() {
        return new NonExistentRELot();
    }

    public NonRegistredRealEstate createNonRegistredRealEstate() {
        return new NonRegistredRealEstate();
    }

    public PlannedLot createPlannedLot() {
        return new PlannedLot();
    }

    public RealEstate createRealEstate() {
        return new RealEstate();
    }

    public RealEstateCadastreBlock createRealEstateCadastreBlock() {
        return new RealEstateCadastreBlock();
    }

    public RealEstateCadastreBlocks createRealEstateCadastreBlocks() {
        return new RealEstateCadastreBlocks();
    }

    public RealEstateGeometricScheme createRealEstateGeometricScheme() {
        return new RealEstateGeometricScheme();
    }

    public RealEstatePledgeShare createRealEstatePledgeShare() {
        return new RealEstatePledgeShare();
    }

    public RealEstatePledgeShareBlock createRealEstatePledgeShareBlock() {
        return new RealEstatePledgeShareBlock();
    }

    public RealEstatePledgeShares createRealEstatePledgeShares() {
        return new RealEstatePledgeShares();
    }
}
