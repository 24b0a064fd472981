/*
 * Serves as the abstract base of described real estates. It adds a seal date mapped as a timestamp
 * to the common real estate fields.
 */
package cz.talberia.colman.model.watchdog;

import java.util.Date;
import javax.persistence.*;

/** A real estate the watchdog described. */
@Entity
public abstract class WatchdogRealEstate extends WatchdogAbstractRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "SEAL_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date sealDate;

    public Date getSealDate() {
        return sealDate;
    }
}
