/*
 * JPA entity holding the values for a security-pledge printout. It has a lazy collateral link, a
 * lazy security-administrator link and three Boolean flags. Only the two links have setters. The
 * flags are nullable wrappers, so a printout that reads them must handle null as well as true and
 * false.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SECURITY_PLEDGE_CONTAINER")
public class PrnSecurityPledgeContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Owning many-to-one on COLLATERAL_ID, fetched lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    /**
     * The flags are Boolean, not boolean, so an empty column comes back as null rather than false.
     */
    @Column(name = "EMITTERS_CONSENT_REQUIRED")
    private Boolean emittersConsentRequired;

    @Column(name = "INCLUDING_EARNING")
    private Boolean includingEarning;

    @Column(name = "OTHER_PLEDGE")
    private Boolean otherPledge;

    /**
     * Lazy owning link on SECURITY_ADMINISTRATOR_ID; it is replaced through
     * setSecurityAdministrator.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECURITY_ADMINISTRATOR_ID")
    private SecurityAdministrator securityAdministrator;

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public Boolean getEmittersConsentRequired() {
        return emittersConsentRequired;
    }

    public Boolean getIncludingEarning() {
        return includingEarning;
    }

    public Boolean getOtherPledge() {
        return otherPledge;
    }

    public SecurityAdministrator getSecurityAdministrator() {
        return securityAdministrator;
    }

    public void setSecurityAdministrator(SecurityAdministrator securityAdministrator) {
        this.securityAdministrator = securityAdministrator;
    }
}
