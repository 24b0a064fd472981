/*
 * Extends Partner with the data of a legal person. That data is stored in Partner's single
 * CMS_PARTNER table, on rows whose PARTNER_KIND is ORGANIZATION. Its own columns are scalars such
 * as name, legal form, registration number and date, and tax id, plus a lazy link to a Person.
 * Registry, profiles and industry categories live in their own tables and point back here.
 * setNameTruncate fits overlong input into the 4000-character name column.
 */
package cz.talberia.colman.model.partner;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A partner that is a legal person. */
@Entity
@DiscriminatorValue("ORGANIZATION")
public class Organization extends Partner {

    private static final long serialVersionUID = 1L;

    @Column(name = "ORGANIZATION_NAME", length = 4000)
    private String name;

    @Column(name = "ORGANIZATION_LEGAL_FORM", length = 4000)
    private String legalForm;

    @Column(name = "ORGANIZATION_REGISTRATION_NUMBER", length = 4000)
    private String registrationNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ORGANIZATION_REGISTRATION_DATE")
    private Date registrationDate;

    @Column(name = "ORGANIZATION_FREE_PROFESSION", length = 4000)
    private String freeProfession;

    /**
     * The foreign key sits on the partner row itself, so this side writes the link, and the person
     * is read on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_PERSON_ID")
    private Person person;

    /**
     * Inverse side with no cascade: adding a category here neither stores it nor sets its foreign
     * key. To link a category, set IndustryCategory.organizations and persist the category.
     */
    @OneToMany(mappedBy = "organizations")
    private Set<IndustryCategory> industryCategory = new HashSet<>();

    /**
     * Inverse one-to-one read from LegalOrganizationRegistry.organization. Cascade ALL persists
     * and removes the registry with the organization, but the link is stored only when the
     * registry's organization field is set.
     */
    @OneToOne(mappedBy = "organization", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private LegalOrganizationRegistry registry;

    @OneToMany(mappedBy = "organization", cascade = CascadeType.ALL)
    private Set<LegalOrganizationProfile> profiles = new HashSet<>();

    @Column(name = "ORGANIZATION_TAXATION_ID", length = 4000)
    private String taxationId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLegalForm() {
        return legalForm;
    }

    public void setLegalForm(String legalForm) {
        this.legalForm = legalForm;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getFreeProfession() {
        return freeProfession;
    }

    public void setFreeProfession(String freeProfession) {
        this.freeProfession = freeProfession;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Set<IndustryCategory> getIndustryCategory() {
        return industryCategory;
    }

    public void setIndustryCategory(Set<IndustryCategory> industryCategory) {
        this.industryCategory = industryCategory;
    }

    public LegalOrganizationRegistry getRegistry() {
        return registry;
    }

    public void setRegistry(LegalOrganizationRegistry registry) {
        this.registry = registry;
    }

    public Set<LegalOrganizationProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(Set<LegalOrganizationProfile> profiles) {
        this.profiles = profiles;
    }

    /** Sets the name as CRM gives it, cut to the length of its column. */
    public void setNameTruncate(String nameTruncate) {
        // Null and strings of up to 4000 chars pass through unchanged, while longer ones keep only
        // their first 4000 chars. For example, 4500 chars in gives 4000 stored and 500 dropped.
        // Length is counted in Java chars.
        this.name = nameTruncate == null || nameTruncate.length() <= 4000 ? nameTruncate : nameTruncate.substring(0, 4000);
    }

    public String getTaxationId() {
        return taxationId;
    }

    public void setTaxationId(String taxationId) {
        this.taxationId = taxationId;
    }
}
