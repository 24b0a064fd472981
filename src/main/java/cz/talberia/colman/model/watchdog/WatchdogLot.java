/*
 * Describes a lot. It adds whether a building is part of the lot, the lot's area and usage, and
 * how that area was measured. All four values are read-only here.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A lot the watchdog described. */
@Entity
public class WatchdogLot extends WatchdogRealEstate {

    private static final long serialVersionUID = 1L;

    /**
     * A Boolean wrapper rather than a primitive, so null stays distinct from false and can mean
     * the value was not given.
     */
    @Column(name = "BUILDING_PART_OF_LOT")
    private Boolean buildingPartOfLot;

    /**
     * The area is kept as text, not as a number, so any sum or comparison must first parse it.
     */
    @Column(name = "CADASTRE_LOT_AREA")
    private String cadastreLotArea;

    @Column(name = "CADASTRE_LOT_USAGE")
    private String cadastreLotUsage;

    @Column(name = "LOT_AREA_MEASURING_METHOD")
    private String lotAreaMeasuringMethod;

    public Boolean getBuildingPartOfLot() {
        return buildingPartOfLot;
    }

    public String getCadastreLotArea() {
        return cadastreLotArea;
    }

    public String getCadastreLotUsage() {
        return cadastreLotUsage;
    }

    public String getLotAreaMeasuringMethod() {
        return lotAreaMeasuringMethod;
    }
}
