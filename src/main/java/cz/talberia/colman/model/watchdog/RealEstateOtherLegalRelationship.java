package cz.talberia.colman.model.watchdog;

import java.util.Date;
import javax.persistence.*;

@Entity
public class RealEstateOtherLegalRelationship extends CadastreChange {

    private static final long serialVersionUID = 1L;

    @Column(name = "ORDER_DATE_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date orderDateTime;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTY_WITH_RELATIONSHIP_FOR_ID")
    private WatchdogPartner partyWithRelationshipFor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTY_WITH_RELATIONSHIP_SUPERIOR_ID")
    private WatchdogPartner partyWithRelationshipSuperior;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTY_WITH_RELATIONSHIP_TO_ID")
    private WatchdogPartner partyWithRelationshipTo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATES_RELATED_FOR_ID")
    private WatchdogRealEstateIdent realEstatesRelatedFor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATES_RELATED_TO_ID")
    private WatchdogRealEstateIdent realEstatesRelatedTo;

    public Date getOrderDateTime() {
        return orderDateTime;
    }

    public void setOrderDateTime(Date orderDateTime) {
        this.orderDateTime = orderDateTime;
    }

    public WatchdogPartner getPartyWithRelationshipFor() {
        return partyWithRelationshipFor;
    }

    public void setPartyWithRelationshipFor(WatchdogPartner partyWithRelationshipFor) {
        this.partyWithRelationshipFor = partyWithRelationshipFor;
    }

    public WatchdogPartner getPartyWithRelationshipSuperior() {
        return partyWithRelationshipSuperior;
    }

    public void setPartyWithRelationshipSuperior(WatchdogPartner partyWithRelationshipSuperior) {
        this.partyWithRelationshipSuperior = partyWithRelationshipSuperior;
    }

    public WatchdogPartner getPartyWithRelationshipTo() {
        return partyWithRelationshipTo;
    }

    public void setPartyWithRelationshipTo(WatchdogPartner partyWithRelationshipTo) {
        this.partyWithRelationshipTo = partyWithRelationshipTo;
    }

    public WatchdogRealEstateIdent getRealEstatesRelatedFor() {
        return realEstatesRelatedFor;
    }

    public void setRealEstatesRelatedFor(WatchdogRealEstateIdent realEstatesRelatedFor) {
        this.realEstatesRelatedFor = realEstatesRelatedFor;
    }

    public WatchdogRealEstateIdent getRealEstatesRelatedTo() {
        return realEstatesRelatedTo;
    }

    public void setRealEstatesRelatedTo(WatchdogRealEstateIdent realEstatesRelatedTo) {
        this.realEstatesRelatedTo = realEstatesRelatedTo;
    }
}
