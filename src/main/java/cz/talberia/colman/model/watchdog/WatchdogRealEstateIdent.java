package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A real estate the watchdog only identified. */
@Entity
public abstract class WatchdogRealEstateIdent extends WatchdogAbstractRealEstate {

    private static final long serialVersionUID = 1L;
}
