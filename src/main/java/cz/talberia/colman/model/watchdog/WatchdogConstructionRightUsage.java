/*
 * Stores one usage value as its own row so that construction rights can share it through their
 * many-to-many join table.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A usage of a construction right. */
@Entity
@Table(name = "CMS_WATCHDOG_CONSTRUCTION_RIGHT_USAGE")
public class WatchdogConstructionRightUsage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Only a getter exists, so the value is set by loading from the table.
     */
    @Column(name = "CONSTRUCTION_RIGHT_USAGE")
    private String constructionRightUsage;

    public String getConstructionRightUsage() {
        return constructionRightUsage;
    }
}
