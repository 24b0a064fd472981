/*
 * Links a delivered message to the cadastre procedure it concerns; that one lazily loaded
 * reference is its only mapped field of its own.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A message the watchdog delivered. */
@Entity
@Table(name = "CMS_WATCHDOG_MESSAGE")
public class WatchdogMessage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy, so the procedure is fetched only when the getter's result is first used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_PROCEDURE_ID")
    private CadastreProcedure cadastreProcedure;

    public CadastreProcedure getCadastreProcedure() {
        return cadastreProcedure;
    }
}
