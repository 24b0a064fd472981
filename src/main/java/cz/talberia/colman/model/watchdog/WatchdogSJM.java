/*
 * Represents spouses' community property as a party of its own. It refers to two person parties
 * that are stored in the same partner table.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** Community property of spouses the watchdog reported. */
@Entity
public class WatchdogSJM extends WatchdogPartner {

    private static final long serialVersionUID = 1L;

    /**
     * Both spouses are lazy many-to-one references. Either may be null unless a caller sets it
     * through its setter.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SPOUSE1_ID")
    private WatchdogPerson spouse1;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SPOUSE2_ID")
    private WatchdogPerson spouse2;

    public WatchdogPerson getSpouse1() {
        return spouse1;
    }

    public void setSpouse1(WatchdogPerson spouse1) {
        this.spouse1 = spouse1;
    }

    public WatchdogPerson getSpouse2() {
        return spouse2;
    }

    public void setSpouse2(WatchdogPerson spouse2) {
        this.spouse2 = spouse2;
    }
}
