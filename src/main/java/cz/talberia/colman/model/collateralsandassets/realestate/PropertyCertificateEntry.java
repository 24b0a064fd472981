/*
 * Stores one entry on a property certificate: section, legal relationship, document, seal and
 * other entry types, procedure, contract identification and dates, and a person's or company's
 * identifier. It also links to its certificate, to the real estates it concerns and optionally to
 * a third-party pledge. This side owns the certificate foreign key, the pledge foreign key and the
 * join table to real estates. Linked real estates are persisted and merged with the entry, and the
 * object UUID is assigned lazily as on the certificate.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import java.util.*;
import java.util.Date;
import java.util.UUID;
import javax.persistence.*;

@Entity
public class PropertyCertificateEntry extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The company registration number and the personal id below are both plain text; nothing here
     * requires exactly one of them to be set.
     */
    @Column(name = "COMPANY_REGISTRATION_NUMBER")
    private String companyRegistrationNumber;

    @Column(name = "CONTRACT_IDENTIFICATION")
    private String contractIdentification;

    /**
     * TIMESTAMP keeps the time of day, and the getter returns the stored Date, not a copy; the
     * effectiveness date below works the same way.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CONTRACT_SIGNATURE_DATE")
    private Date contractSignatureDate;

    /**
     * Declared with length 4000 instead of the JPA default of 255.
     */
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "DOCUMENT_TYPE")
    private String documentType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EFFECTIVENESS_DATE")
    private Date effectivenessDate;

    @Column(name = "LEGAL_RELATIONSHIP")
    private String legalRelationship;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "OTHER_ENTRIES_TYPE")
    private String otherEntriesType;

    @Column(name = "PERSONAL_ID")
    private String personalId;

    @Column(name = "PROCEDURE")
    private String procedure;

    /**
     * Owning side of the certificate link: PropertyCertificate.propertyCertEntries is mapped by
     * this field, so setting it here is what writes PROPERTY_CERTIFICATE_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTY_CERTIFICATE_ID")
    private PropertyCertificate propertyCertificate;

    /**
     * Owning side of the many-to-many, so join-table rows come from this set and
     * RealEstate.propertyCertEntries only mirrors it. Persist and merge cascade, so a new
     * RealEstate added here is saved with the entry. Removing the entry does not delete its real
     * estates, and the join column names are left to the provider's defaults.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinTable(name = "CMS_PROPERTY_CERTIFICATE_ENTRY_REAL_ESTATES")
    private Set<RealEstate> realEstates = new HashSet<>();

    @Column(name = "SEAL_TYPE")
    private String sealType;

    @Column(name = "SECTION")
    private String section;

    /**
     * Optional owning link to a ThirdPartyPledge; it has no cascade, so the pledge must already be
     * persistent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "THIRD_PARTY_PLEDGE_ID")
    private ThirdPartyPledge thirdPartyPledge;

    public String getCompanyRegistrationNumber() {
        return companyRegistrationNumber;
    }

    public void setCompanyRegistrationNumber(String companyRegistrationNumber) {
        this.companyRegistrationNumber = companyRegistrationNumber;
    }

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String contractIdentification) {
        this.contractIdentification = contractIdentification;
    }

    public Date getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(Date contractSignatureDate) {
        this.contractSignatureDate = contractSignatureDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public Date getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(Date effectivenessDate) {
        this.effectivenessDate = effectivenessDate;
    }

    public String getLegalRelationship() {
        return legalRelationship;
    }

    public void setLegalRelationship(String legalRelationship) {
        this.legalRelationship = legalRelationship;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public String getOtherEntriesType() {
        return otherEntriesType;
    }

    public void setOtherEntriesType(String otherEntriesType) {
        this.otherEntriesType = otherEntriesType;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public Set<RealEstate> getRealEstates() {
        return realEstates;
    }

    /**
     * Because this side owns the association, replacing the set changes which join-table rows are
     * written on flush.
     */
    public void setRealEstates(Set<RealEstate> realEstates) {
        this.realEstates = realEstates;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public ThirdPartyPledge getThirdPartyPledge() {
        return thirdPartyPledge;
    }

    public void setThirdPartyPledge(ThirdPartyPledge thirdPartyPledge) {
        this.thirdPartyPledge = thirdPartyPledge;
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // The null check makes repeated calls return the same value until setObjectUUID replaces
        // it; the value is stored only when the entity is saved.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
