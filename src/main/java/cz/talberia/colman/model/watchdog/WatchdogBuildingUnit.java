/*
 * Holds the recorded usage text of a building unit as its own entity, adding one column to what it
 * inherits from the watchdog real estate base.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A building unit the watchdog described. */
@Entity
public class WatchdogBuildingUnit extends WatchdogRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_BUILDING_UNIT_USAGE")
    private String cadastreBuildingUnitUsage;

    public String getCadastreBuildingUnitUsage() {
        return cadastreBuildingUnitUsage;
    }
}
