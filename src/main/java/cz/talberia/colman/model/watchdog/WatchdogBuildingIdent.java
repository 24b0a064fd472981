package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A building the watchdog identified. */
@Entity
public class WatchdogBuildingIdent extends WatchdogRealEstateIdent {

    private static final long serialVersionUID = 1L;
}
