/*
 * JPA entity for one signature block on a printout. It names the signing partner and their role,
 * adds a note, and lists the company representatives who sign for the partner. It also keeps a
 * representative count and a spouse-consent flag. It hangs off an InternalDocument through
 * CONTAINER_ID. Only the partner can be changed through this class; all other values are read from
 * their columns.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.CompanyRepresentative;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SIGNATURE")
public class PrnSignature extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Many-to-many through CMS_PRN_SIGNATURE_COMPANY_REPRESENTATIVES; no join column names are
     * given, so the provider's defaults apply.
     */
    @ManyToMany
    @JoinTable(name = "CMS_PRN_SIGNATURE_COMPANY_REPRESENTATIVES")
    private Set<CompanyRepresentative> companyRepresentatives = new HashSet<>();

    /**
     * Owning link to the document this signature belongs to, loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTAINER_ID")
    private InternalDocument container;

    @Column(name = "NOTE")
    private String note;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ROLE_ID")
    private PartnerRole partnerRole;

    /**
     * Stored on its own column; nothing here ties it to the size of companyRepresentatives.
     */
    @Column(name = "REPRESENTATIVES_COUNT")
    private Integer representativesCount;

    /**
     * Nullable Boolean, so null and false are distinct values.
     */
    @Column(name = "SPOUSE_CONSENT")
    private Boolean spouseConsent;

    public Set<CompanyRepresentative> getCompanyRepresentatives() {
        return companyRepresentatives;
    }

    public String getNote() {
        return note;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public PartnerRole getPartnerRole() {
        return partnerRole;
    }

    public Integer getRepresentativesCount() {
        return representativesCount;
    }

    public Boolean getSpouseConsent() {
        return spouseConsent;
    }
}
