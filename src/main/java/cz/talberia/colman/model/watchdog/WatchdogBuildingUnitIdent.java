package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class WatchdogBuildingUnitIdent extends WatchdogRealEstateIdent {

    private static final long serialVersionUID = 1L;
}
