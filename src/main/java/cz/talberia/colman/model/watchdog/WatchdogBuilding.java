/*
 * A watchdog building that adds its usage, a temporary-building flag and a lazy link to the lot
 * identification it stands on, on top of WatchdogRealEstate.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A building the watchdog described. */
@Entity
public class WatchdogBuilding extends WatchdogRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_BUILDING_USAGE")
    private String cadastreBuildingUsage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ON_LOT_ID")
    private WatchdogLotIdent onLot;

    /**
     * The Boolean wrapper allows null as a third state next to true and false.
     */
    @Column(name = "TEMPORARY_BUILDING")
    private Boolean temporaryBuilding;

    public String getCadastreBuildingUsage() {
        return cadastreBuildingUsage;
    }

    public WatchdogLotIdent getOnLot() {
        return onLot;
    }

    public Boolean getTemporaryBuilding() {
        return temporaryBuilding;
    }
}
