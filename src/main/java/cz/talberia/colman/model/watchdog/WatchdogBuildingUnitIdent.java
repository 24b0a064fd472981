package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A building unit the watchdog identified. */
@Entity
public class WatchdogBuildingUnitIdent extends WatchdogRealEstateIdent implements WatchdogTechnicalKeyGenerator {

    private static final long serialVersionUID = 1L;

    /** The unit's key: the key of its building, then the unit type and number. */
    @Override
    public String getTechnicalKey() {
        WatchdogBuildingIdent building = getPartOf();
        return technicalKey("UNIT", building == null ? getCadastreBuildingNumber() : building.getTechnicalKey(),
                getCadastreBuildingUnitType(), getCadastreBuildingUnitNumber());
    }
}
