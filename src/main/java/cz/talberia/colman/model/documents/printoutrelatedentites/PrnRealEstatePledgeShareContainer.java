/*
 * Records how large a share one RealEstatePledger holds in a PrnRealEstatePledgeContainer, as a
 * row of CMS_PRN_REAL_ESTATE_PLEDGE_SHARE_CONTAINER.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.RealEstatePledger;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_REAL_ESTATE_PLEDGE_SHARE_CONTAINER")
public class PrnRealEstatePledgeShareContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the parent's prnRealEstatePledgeShareContainers set, so
     * setPrnRealEstatePledgeContainer is what stores the link. Adding this object to the parent's
     * set alone stores nothing.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_REAL_ESTATE_PLEDGE_CONTAINER_ID")
    private PrnRealEstatePledgeContainer prnRealEstatePledgeContainer;

    /**
     * Lazily loaded pledger; several share rows may name the same pledger.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_PLEDGER_ID")
    private RealEstatePledger realEstatePledger;

    /**
     * Free text, not a number. Any share arithmetic needs the text parsed first, and the value may
     * be null.
     */
    @Column(name = "USER_DEFINED_PLEDGE_SHARE")
    private String userDefinedPledgeShare;

    public PrnRealEstatePledgeContainer getPrnRealEstatePledgeContainer() {
        return prnRealEstatePledgeContainer;
    }

    public void setPrnRealEstatePledgeContainer(PrnRealEstatePledgeContainer prnRealEstatePledgeContainer) {
        this.prnRealEstatePledgeContainer = prnRealEstatePledgeContainer;
    }

    public RealEstatePledger getRealEstatePledger() {
        return realEstatePledger;
    }

    public void setRealEstatePledger(RealEstatePledger realEstatePledger) {
        this.realEstatePledger = realEstatePledger;
    }

    public String getUserDefinedPledgeShare() {
        return userDefinedPledgeShare;
    }
}
