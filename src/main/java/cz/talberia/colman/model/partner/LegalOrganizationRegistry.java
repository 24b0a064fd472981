/*
 * Records in CMS_LEGAL_ORG_REGISTRY where an organization is entered in a register. It holds the
 * register name with a free-text alternative, the court name and type, the city, and the section
 * and subsection. The row refers to its organization through ORGANIZATION_ID, and
 * Organization.registry reads it back as a single value with cascade ALL, so the registry is saved
 * and deleted together with the organization that holds it.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_LEGAL_ORG_REGISTRY")
public class LegalOrganizationRegistry extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Although declared many-to-one, this is the owning side of Organization.registry. Set it, or
     * the organization will not find this row when it is reloaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    private Organization organization;

    @Column(name = "REGISTER_NAME", length = 4000)
    private String registerName;

    @Column(name = "REGISTER_NAME_OTHER", length = 4000)
    private String registerNameOther;

    @Column(name = "COURT_NAME", length = 4000)
    private String courtName;

    @Column(name = "COURTHOUSE_TYPE", length = 4000)
    private String courthouseType;

    @Column(name = "CITY", length = 4000)
    private String city;

    /**
     * The column is named SECTION_ with a trailing underscore, and SQL written by hand must use
     * that exact name.
     */
    @Column(name = "SECTION_", length = 4000)
    private String section;

    @Column(name = "SUB_SECTION", length = 4000)
    private String subSection;

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getRegisterNameOther() {
        return registerNameOther;
    }

    public void setRegisterNameOther(String registerNameOther) {
        this.registerNameOther = registerNameOther;
    }

    public String getCourtName() {
        return courtName;
    }

    public void setCourtName(String courtName) {
        this.courtName = courtName;
    }

    public String getCourthouseType() {
        return courthouseType;
    }

    public void setCourthouseType(String courthouseType) {
        this.courthouseType = courthouseType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSubSection() {
        return subSection;
    }

    public void setSubSection(String subSection) {
        this.subSection = subSection;
    }
}
