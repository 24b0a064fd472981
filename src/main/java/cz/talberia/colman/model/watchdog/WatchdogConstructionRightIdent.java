package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A construction right the watchdog identified. */
@Entity
public class WatchdogConstructionRightIdent extends WatchdogRealEstateIdent implements WatchdogTechnicalKeyGenerator {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IDENTIFIED_BY_ID")
    private WatchdogLotIdent identifiedBy;

    /** The construction right's key: the key of the lot it is identified by. */
    @Override
    public String getTechnicalKey() {
        WatchdogLotIdent lot = getIdentifiedBy();
        return technicalKey("RIGHT", lot == null ? null : lot.getTechnicalKey());
    }

    public WatchdogLotIdent getIdentifiedBy() {
        return identifiedBy;
    }
}
