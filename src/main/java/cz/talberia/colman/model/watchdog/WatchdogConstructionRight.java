/*
 * Describes a construction right: the lots it sits on, its usages and its end of validity. Only
 * getters are exposed, so the values come from loading the entity.
 */
package cz.talberia.colman.model.watchdog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A construction right the watchdog described. */
@Entity
public class WatchdogConstructionRight extends WatchdogRealEstate {

    private static final long serialVersionUID = 1L;

    /**
     * Links to lot identifications go through a join table. The set starts empty rather than null,
     * so a fresh instance can be iterated at once.
     */
    @ManyToMany
    @JoinTable(name = "CMS_WATCHDOG_CONSTRUCTION_RIGH_ON_LOTS")
    private Set<WatchdogLotIdent> onLots = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "CMS_WATCHDOG_CONSTRUCTION_RIGH_USAGE")
    private Set<WatchdogConstructionRightUsage> usage = new HashSet<>();

    /**
     * Mapped as a timestamp, so the time of day is kept along with the date.
     */
    @Column(name = "VALID_TO")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    public Set<WatchdogLotIdent> getOnLots() {
        return onLots;
    }

    public Set<WatchdogConstructionRightUsage> getUsage() {
        return usage;
    }

    public Date getValidTo() {
        return validTo;
    }
}
