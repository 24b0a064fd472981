/*
 * Holds one pairing of an organization registration number with a client id. Neither column has a
 * setter, so rows are read from the table rather than built in code.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** Maps an organization registration number (ICO) to a client id. */
@Entity
@Table(name = "CMS_WATCHDOG_ICO_COLMAN_CLUID_MAP")
public class WatchdogICOColmanCLUIDMap extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CLUID")
    private String cluid;

    @Column(name = "ICO")
    private String ico;

    public String getCluid() {
        return cluid;
    }

    public String getIco() {
        return ico;
    }
}
