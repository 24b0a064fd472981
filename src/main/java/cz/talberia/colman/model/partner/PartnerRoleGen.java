/*
 * A mapped superclass holding the columns that every partner role shares: the partner and the
 * sjmPartner, the role type code, two description texts, and two one-to-many collections. It has
 * no table of its own; its fields are mapped into the table of the entity that extends it.
 * PartnerRole reads partner, sjmPartner and partnerRoleType from here for isSamePartners and
 * isSameRole. The reflective field walk in isSameRole stops below this class, so partner and
 * sjmPartner never take part in it.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Fields common to every partner role. */
@MappedSuperclass
public abstract class PartnerRoleGen extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SJM_PARTNER_ID")
    private Partner sjmPartner;

    /**
     * isSameRole requires equal values here, so two roles of the same class whose type strings
     * differ never count as the same role.
     */
    @Column(name = "PARTNER_ROLE_TYPE", length = 4000)
    private String partnerRoleType;

    @Column(name = "PARTNER_DESCRIPTION", length = 4000)
    private String partnerDescription;

    @Column(name = "CONNECTED_ENTIY_DESC", length = 4000)
    private String connectedEntiyDesc;

    // The collateral providers whose original role this role is (their COLLATERAL_PROVIDER_ORIGINAL_PARTNER_ROLE_ID);
    // a provider taken out of the set, or left in it when this role is deleted, loses the link.
    @OneToMany
    @JoinColumn(name = "COLLATERAL_PROVIDER_ORIGINAL_PARTNER_ROLE_ID")
    private Set<CollateralProvider> partnerRole = new HashSet<>();

    /**
     * This is the inverse side, owned by PrnSignature.partnerRole, so adding to this set alone
     * writes nothing. Both collections start as empty HashSets, so their getters do not return
     * null unless a setter passes null.
     */
    @OneToMany(mappedBy = "partnerRole")
    private Set<PrnSignature> prnSignatureSections = new HashSet<>();

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public Partner getSjmPartner() {
        return sjmPartner;
    }

    public void setSjmPartner(Partner sjmPartner) {
        this.sjmPartner = sjmPartner;
    }

    public String getPartnerRoleType() {
        return partnerRoleType;
    }

    public void setPartnerRoleType(String partnerRoleType) {
        this.partnerRoleType = partnerRoleType;
    }

    public String getPartnerDescription() {
        return partnerDescription;
    }

    public void setPartnerDescription(String partnerDescription) {
        this.partnerDescription = partnerDescription;
    }

    public String getConnectedEntiyDesc() {
        return connectedEntiyDesc;
    }

    public void setConnectedEntiyDesc(String connectedEntiyDesc) {
        this.connectedEntiyDesc = connectedEntiyDesc;
    }

    public Set<CollateralProvider> getPartnerRole() {
        return partnerRole;
    }

    public void setPartnerRole(Set<CollateralProvider> partnerRole) {
        this.partnerRole = partnerRole;
    }

    public Set<PrnSignature> getPrnSignatureSections() {
        return prnSignatureSections;
    }

    public void setPrnSignatureSections(Set<PrnSignature> prnSignatureSections) {
        this.prnSignatureSections = prnSignatureSections;
    }
}
