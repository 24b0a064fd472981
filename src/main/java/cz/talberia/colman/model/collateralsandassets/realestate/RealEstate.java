package cz.talberia.colman.model.collateralsandassets.realestate;

import java.util.*;
import javax.persistence.*;
import org.hibernate.Hibernate;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class RealEstate extends cz.talberia.colman.model.CSDynamicBaseEntity implements cz.talberia.colman.model.ComparableToRealEstate {

    private static final long serialVersionUID = 1L;

    private String buildingCondition;

    private String buildingPurpose;

    private String cadastreBuildingNumber;

    @OneToMany(mappedBy = "realEstate")
    private Set<RealEstateBuildingNumber> cadastreBuildingNumbers = new HashSet<>();

    private String cadastreTerritory;

    private String description;

    private Boolean isSealed;

    private String orderNumber;

    private String ownershipCertificateId;

    private String ownershipCertificateNumber;

    private String pledgeRegistryEntryNumbers;

    @ManyToMany(mappedBy = "realEstates")
    private Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private PropertyCertificate propertyCertificate;

    private String realEstateID;

    @OneToMany(mappedBy = "realEstate")
    private Set<RealEstateProtection> realEstateProtections = new HashSet<>();

    @OneToMany(mappedBy = "realEstateTo")
    private Set<RealEstateRelationshipREAI> realEstateReaiRelTo = new HashSet<>();

    @OneToMany(mappedBy = "realEstateTo")
    private Set<RealEstateRelationship> realEstateRelFrom = new HashSet<>();

    @OneToMany(mappedBy = "realEstateTo")
    private Set<RealEstateRelationship> realEstateRelTo = new HashSet<>();

    private String realEstateType;

    private String technicalKey;

    public String getBuildingCondition() {
        return buildingCondition;
    }

    public void setBuildingCondition(String buildingCondition) {
        this.buildingCondition = buildingCondition;
    }

    public String getBuildingPurpose() {
        return buildingPurpose;
    }

    public void setBuildingPurpose(String buildingPurpose) {
        this.buildingPurpose = buildingPurpose;
    }

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String cadastreBuildingNumber) {
        this.cadastreBuildingNumber = cadastreBuildingNumber;
    }

    public Set<RealEstateBuildingNumber> getCadastreBuildingNumbers() {
        return cadastreBuildingNumbers;
    }

    public void setCadastreBuildingNumbers(Set<RealEstateBuildingNumber> cadastreBuildingNumbers) {
        this.cadastreBuildingNumbers = cadastreBuildingNumbers;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsSealed() {
        return isSealed;
    }

    public void setIsSealed(Boolean isSealed) {
        this.isSealed = isSealed;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String ownershipCertificateId) {
        this.ownershipCertificateId = ownershipCertificateId;
    }

    public String getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(String ownershipCertificateNumber) {
        this.ownershipCertificateNumber = ownershipCertificateNumber;
    }

    public String getPledgeRegistryEntryNumbers() {
        return pledgeRegistryEntryNumbers;
    }

    public void setPledgeRegistryEntryNumbers(String pledgeRegistryEntryNumbers) {
        this.pledgeRegistryEntryNumbers = pledgeRegistryEntryNumbers;
    }

    public Set<PropertyCertificateEntry> getPropertyCertEntries() {
        return propertyCertEntries;
    }

    public void setPropertyCertEntries(Set<PropertyCertificateEntry> propertyCertEntries) {
        this.propertyCertEntries = propertyCertEntries;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public String getRealEstateID() {
        return realEstateID;
    }

    public void setRealEstateID(String realEstateID) {
        this.realEstateID = realEstateID;
    }

    public Set<RealEstateProtection> getRealEstateProtections() {
        return realEstateProtections;
    }

    public void setRealEstateProtections(Set<RealEstateProtection> realEstateProtections) {
        this.realEstateProtections = realEstateProtections;
    }

    public Set<RealEstateRelationshipREAI> getRealEstateReaiRelTo() {
        return realEstateReaiRelTo;
    }

    public void setRealEstateReaiRelTo(Set<RealEstateRelationshipREAI> realEstateReaiRelTo) {
        this.realEstateReaiRelTo = realEstateReaiRelTo;
    }

    public Set<RealEstateRelationship> getRealEstateRelFrom() {
        return realEstateRelFrom;
    }

    public void setRealEstateRelFrom(Set<RealEstateRelationship> realEstateRelFrom) {
        this.realEstateRelFrom = realEstateRelFrom;
    }

    public Set<RealEstateRelationship> getRealEstateRelTo() {
        return realEstateRelTo;
    }

    public void setRealEstateRelTo(Set<RealEstateRelationship> realEstateRelTo) {
        this.realEstateRelTo = realEstateRelTo;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String realEstateType) {
        this.realEstateType = realEstateType;
    }

    public String getTechnicalKey() {
        return technicalKey;
    }

    public void setTechnicalKey(String technicalKey) {
        this.technicalKey = technicalKey;
    }

    /** A new, empty real estate of the same (unproxied) kind. */
    public RealEstate newInstance() {
        try {
            return (RealEstate) Hibernate.getClass(this).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
