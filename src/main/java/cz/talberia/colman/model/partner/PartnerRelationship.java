/*
 * A persisted row in CMS_PARTNER_RELATIONSHIP that links one partner to a related partner, each as
 * a lazily loaded foreign key. It also keeps three free-text columns: the relationship id, the
 * party relationship type and a cluid. The entity only holds state and has no logic of its own.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PARTNER_RELATIONSHIP")
public class PartnerRelationship extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both partner links are lazy, so the Partner loads on first access, which needs an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RELATED_PARTNER_ID")
    private Partner relatedPartner;

    @Column(name = "RELATIONSHIP_ID", length = 4000)
    private String relationshipId;

    @Column(name = "PARTY_RELATIONSHIP_TYPE", length = 4000)
    private String partyRelationshipType;

    @Column(name = "CLUID", length = 4000)
    private String cluid;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public Partner getRelatedPartner() {
        return relatedPartner;
    }

    public void setRelatedPartner(Partner relatedPartner) {
        this.relatedPartner = relatedPartner;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(String relationshipId) {
        this.relationshipId = relationshipId;
    }

    public String getPartyRelationshipType() {
        return partyRelationshipType;
    }

    public void setPartyRelationshipType(String partyRelationshipType) {
        this.partyRelationshipType = partyRelationshipType;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }
}
