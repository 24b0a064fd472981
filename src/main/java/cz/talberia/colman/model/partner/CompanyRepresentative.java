/*
 * Records a partner acting as representative of an organization, as a partner-role row with
 * discriminator COMPANY_REPRESENTATIVE.
 */
package cz.talberia.colman.model.partner;

import javax.persistence.*;

@Entity
@DiscriminatorValue("COMPANY_REPRESENTATIVE")
public class CompanyRepresentative extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy link to the represented organization, loaded on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COMPANY_REPRESENTATIVE_ORGANIZATION_ID")
    private Organization organization;

    /**
     * Free-text type of representation, stored as set, with no check against a list of allowed
     * values.
     */
    @Column(name = "COMPANY_REPRESENTATIVE_COMPANY_REPRESENTATIVE_TYPE", length = 4000)
    private String companyRepresentativeType;

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getCompanyRepresentativeType() {
        return companyRepresentativeType;
    }

    public void setCompanyRepresentativeType(String companyRepresentativeType) {
        this.companyRepresentativeType = companyRepresentativeType;
    }
}
