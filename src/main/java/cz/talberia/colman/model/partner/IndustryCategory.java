/*
 * Holds one industry-category string of an organization in CMS_INDUSTRY_CATEGORY.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_INDUSTRY_CATEGORY")
public class IndustryCategory extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "INDUSTRY_CATEGORY", length = 4000)
    private String industryCategory;

    /**
     * Owning side of Organization.industryCategory: the ORGANIZATIONS_ID column is written from
     * this field. A category therefore joins an organization's set in the database only when this
     * field is set, not when it is added to that set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATIONS_ID")
    private Organization organizations;

    public String getIndustryCategory() {
        return industryCategory;
    }

    public void setIndustryCategory(String industryCategory) {
        this.industryCategory = industryCategory;
    }

    public Organization getOrganizations() {
        return organizations;
    }

    public void setOrganizations(Organization organizations) {
        this.organizations = organizations;
    }
}
