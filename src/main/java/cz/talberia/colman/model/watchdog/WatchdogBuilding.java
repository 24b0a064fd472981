package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class WatchdogBuilding extends WatchdogRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_BUILDING_USAGE")
    private String cadastreBuildingUsage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ON_LOT_ID")
    private WatchdogLotIdent onLot;

    @Column(name = "TEMPORARY_BUILDING")
    private Boolean temporaryBuilding;

    public String getCadastreBuildingUsage() {
        return cadastreBuildingUsage;
    }

    public void setCadastreBuildingUsage(String cadastreBuildingUsage) {
        this.cadastreBuildingUsage = cadastreBuildingUsage;
    }

    public WatchdogLotIdent getOnLot() {
        return onLot;
    }

    public void setOnLot(WatchdogLotIdent onLot) {
        this.onLot = onLot;
    }

    public Boolean getTemporaryBuilding() {
        return temporaryBuilding;
    }

    public void setTemporaryBuilding(Boolean temporaryBuilding) {
        this.temporaryBuilding = temporaryBuilding;
    }
}
