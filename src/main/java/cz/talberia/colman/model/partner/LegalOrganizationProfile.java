/*
 * Stores classification data of an organization in CMS_LEGAL_ORG_PROFILE, namely a client-type
 * text and a sector text, tied to the organization through ORGANIZATION_ID.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_LEGAL_ORG_PROFILE")
public class LegalOrganizationProfile extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of Organization.profiles. That set cascades ALL, so saving or deleting the
     * organization saves or deletes the profiles held in it, but the foreign key itself is written
     * from this field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    private Organization organization;

    @Column(name = "CNB_CLIENT_TYPE", length = 4000)
    private String cnbClientType;

    @Column(name = "SECTOR", length = 4000)
    private String sector;

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getCnbClientType() {
        return cnbClientType;
    }

    public void setCnbClientType(String cnbClientType) {
        this.cnbClientType = cnbClientType;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }
}
