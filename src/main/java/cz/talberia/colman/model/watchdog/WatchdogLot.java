package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class WatchdogLot extends WatchdogRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "BUILDING_PART_OF_LOT")
    private Boolean buildingPartOfLot;

    @Column(name = "CADASTRE_LOT_AREA")
    private String cadastreLotArea;

    @Column(name = "CADASTRE_LOT_USAGE")
    private String cadastreLotUsage;

    @Column(name = "LOT_AREA_MEASURING_METHOD")
    private String lotAreaMeasuringMethod;

    public Boolean getBuildingPartOfLot() {
        return buildingPartOfLot;
    }

    public void setBuildingPartOfLot(Boolean buildingPartOfLot) {
        this.buildingPartOfLot = buildingPartOfLot;
    }

    public String getCadastreLotArea() {
        return cadastreLotArea;
    }

    public void setCadastreLotArea(String cadastreLotArea) {
        this.cadastreLotArea = cadastreLotArea;
    }

    public String getCadastreLotUsage() {
        return cadastreLotUsage;
    }

    public void setCadastreLotUsage(String cadastreLotUsage) {
        this.cadastreLotUsage = cadastreLotUsage;
    }

    public String getLotAreaMeasuringMethod() {
        return lotAreaMeasuringMethod;
    }

    public void setLotAreaMeasuringMethod(String lotAreaMeasuringMethod) {
        this.lotAreaMeasuringMethod = lotAreaMeasuringMethod;
    }
}
