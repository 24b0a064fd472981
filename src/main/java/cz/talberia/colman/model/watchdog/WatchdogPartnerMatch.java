/*
 * Records that a watchdog party was matched to a partner of the application. It stores the
 * partner, the role type, a second partner reference and the watchdog party. This row owns the
 * foreign key behind WatchdogPartner.matches.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.Partner;
import javax.persistence.*;

/** A partner matched to a watchdog party. */
@Entity
@Table(name = "CMS_WATCHDOG_PARTNER_MATCH")
public class WatchdogPartnerMatch extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "PARTNER_ROLE_TYPE")
    private String partnerRoleType;

    /**
     * Has no accessor in this class, so it can only be filled by loading the row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SJM_PARTNER_ID")
    private Partner sjmPartner;

    /**
     * This is the owning side of WatchdogPartner.matches. Setting it through setWatchdogPartner is
     * what stores the link; adding to that set does not.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WATCHDOG_PARTNER_ID")
    private WatchdogPartner watchdogPartner;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    /**
     * The role type can be written but not read back through this class.
     */
    public void setPartnerRoleType(String partnerRoleType) {
        this.partnerRoleType = partnerRoleType;
    }

    public WatchdogPartner getWatchdogPartner() {
        return watchdogPartner;
    }

    public void setWatchdogPartner(WatchdogPartner watchdogPartner) {
        this.watchdogPartner = watchdogPartner;
    }
}
