/*
 * An ownership change that also points to a watchdog real estate identification through
 * REAL_ESTATE_IDENT_ID. That column sits in the shared CMS_CADASTRE_CHANGE table and stays null
 * for the other change types.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A change of the ownership of a real estate. */
@Entity
public class RealEstateChangeOwnership extends CadastreChange {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_IDENT_ID")
    private WatchdogRealEstateIdent realEstateIdent;

    public WatchdogRealEstateIdent getRealEstateIdent() {
        return realEstateIdent;
    }

    public void setRealEstateIdent(WatchdogRealEstateIdent realEstateIdent) {
        this.realEstateIdent = realEstateIdent;
    }
}
