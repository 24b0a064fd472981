package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A construction right the watchdog identified. */
@Entity
public class WatchdogConstructionRightIdent extends WatchdogRealEstateIdent {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IDENTIFIED_BY_ID")
    private WatchdogLotIdent identifiedBy;

    public WatchdogLotIdent getIdentifiedBy() {
        return identifiedBy;
    }
}
