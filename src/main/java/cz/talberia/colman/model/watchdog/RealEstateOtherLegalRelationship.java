/*
 * A cadastre change for another legal relationship. It records when the change was ordered, up to
 * three watchdog partners in the roles for, superior and to, and the real estate identifications
 * the relationship is for and to. Its columns belong to the shared CMS_CADASTRE_CHANGE table and
 * stay null for the other change types.
 */
package cz.talberia.colman.model.watchdog;

import java.util.Date;
import javax.persistence.*;

/** A change of another legal relationship (JPV) of real estates. */
@Entity
public class RealEstateOtherLegalRelationship extends CadastreChange {

    private static final long serialVersionUID = 1L;

    /**
     * TIMESTAMP keeps the time of day, and the getter returns the stored mutable Date.
     */
    @Column(name = "ORDER_DATE_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date orderDateTime;

    /**
     * Each party role is its own nullable foreign key, so the same partner may fill several roles
     * or none. Only getters are exposed for these links.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTY_WITH_RELATIONSHIP_FOR_ID")
    private WatchdogPartner partyWithRelationshipFor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTY_WITH_RELATIONSHIP_SUPERIOR_ID")
    private WatchdogPartner partyWithRelationshipSuperior;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTY_WITH_RELATIONSHIP_TO_ID")
    private WatchdogPartner partyWithRelationshipTo;

    /**
     * The two real estate links point to identifications, not described real estates, and either
     * one may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATES_RELATED_FOR_ID")
    private WatchdogRealEstateIdent realEstatesRelatedFor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATES_RELATED_TO_ID")
    private WatchdogRealEstateIdent realEstatesRelatedTo;

    public Date getOrderDateTime() {
        return orderDateTime;
    }

    public WatchdogPartner getPartyWithRelationshipFor() {
        return partyWithRelationshipFor;
    }

    public WatchdogPartner getPartyWithRelationshipSuperior() {
        return partyWithRelationshipSuperior;
    }

    public WatchdogPartner getPartyWithRelationshipTo() {
        return partyWithRelationshipTo;
    }

    public WatchdogRealEstateIdent getRealEstatesRelatedFor() {
        return realEstatesRelatedFor;
    }

    public WatchdogRealEstateIdent getRealEstatesRelatedTo() {
        return realEstatesRelatedTo;
    }
}
