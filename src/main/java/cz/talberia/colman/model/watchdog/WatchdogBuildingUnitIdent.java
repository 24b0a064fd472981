package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A building unit the watchdog identified. */
@Entity
public class WatchdogBuildingUnitIdent extends WatchdogRealEstateIdent {

    private static final long serialVersionUID = 1L;
}
