package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A lot the watchdog identified. */
@Entity
public class WatchdogLotIdent extends WatchdogRealEstateIdent {

    private static final long serialVersionUID = 1L;
}
