/*
 * Base of the cadastre change entities: every change type shown here extends it, and all of them
 * are stored in the one table CMS_CADASTRE_CHANGE, told apart by the DTYPE column. It holds the
 * text fields that the change types share, the event the change belongs to and optional links to a
 * watchdog partner and a watchdog real estate. Since the class is abstract, only its subclasses
 * are created.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A change reported in a cadastre event. */
@Entity
@Table(name = "CMS_CADASTRE_CHANGE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE", length = 100)
public abstract class CadastreChange extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /** Change types the watchdog code compares with {@link #getChangeType()}. */
    public interface ChangeTypes { String INS = "INS"; }

    /**
     * The string columns here declare no length, so JPA's default length of 255 applies to a
     * generated schema.
     */
    @Column(name = "ADDITIONAL_DESCRIPTION")
    private String additionalDescription;

    @Column(name = "CADASTRE_LEGAL_REL_TYPE")
    private String cadastreLegalRelType;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "CHANGE_DESCRIPTION")
    private String changeDescription;

    /**
     * Compare this value with the ChangeTypes constants using equals, not ==, because values
     * loaded from the database are separate String instances.
     */
    @Column(name = "CHANGE_TYPE")
    private String changeType;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * This field owns EVENT_ID. CadastreEvent.changes is the inverse side, so a change joins an
     * event only through this reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EVENT_ID")
    private CadastreEvent event;

    @Column(name = "OWNERSHIP_CERTIFICATE_NUMBER")
    private String ownershipCertificateNumber;

    @Column(name = "OWNERSHIP_SHARE")
    private String ownershipShare;

    /**
     * The partner and real estate links are separate nullable foreign keys. A change may point to
     * one of them, both or neither, and nothing here checks which.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WATCHDOG_PARTNER_ID")
    private WatchdogPartner watchdogPartner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WATCHDOG_REAL_ESTATE_ID")
    private WatchdogAbstractRealEstate watchdogRealEstate;

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public String getCadastreLegalRelType() {
        return cadastreLegalRelType;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    /**
     * changeDescription is the only text field with a setter; the other text fields are only read
     * back.
     */
    public void setChangeDescription(String changeDescription) {
        this.changeDescription = changeDescription;
    }

    public String getChangeType() {
        return changeType;
    }

    public String getDescription() {
        return description;
    }

    public String getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public String getOwnershipShare() {
        return ownershipShare;
    }

    public WatchdogPartner getWatchdogPartner() {
        return watchdogPartner;
    }

    public void setWatchdogPartner(WatchdogPartner watchdogPartner) {
        this.watchdogPartner = watchdogPartner;
    }

    public WatchdogAbstractRealEstate getWatchdogRealEstate() {
        return watchdogRealEstate;
    }

    public void setWatchdogRealEstate(WatchdogAbstractRealEstate watchdogRealEstate) {
        this.watchdogRealEstate = watchdogRealEstate;
    }
}
