package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public abstract class WatchdogRealEstateIdent extends WatchdogAbstractRealEstate {

    private static final long serialVersionUID = 1L;
}
