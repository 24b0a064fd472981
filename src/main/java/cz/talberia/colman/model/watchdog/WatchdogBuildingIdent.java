package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A building the watchdog identified. */
@Entity
public class WatchdogBuildingIdent extends WatchdogRealEstateIdent implements WatchdogTechnicalKeyGenerator {

    private static final long serialVersionUID = 1L;

    /** The building's key: city part, building type and building number. */
    @Override
    public String getTechnicalKey() {
        return technicalKey("BUILDING", getCadastreCityPart(), getCadastreBuildingType(), getCadastreBuildingNumber());
    }
}
