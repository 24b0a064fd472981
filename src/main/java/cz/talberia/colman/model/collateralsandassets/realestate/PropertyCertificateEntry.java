package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class PropertyCertificateEntry extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String companyRegistrationNumber;

    private String contractIdentification;

    @Temporal(TemporalType.TIMESTAMP)
    private Date contractSignatureDate;

    private String description;

    private String documentType;

    @Temporal(TemporalType.TIMESTAMP)
    private Date effectivenessDate;

    private String legalRelationship;

    private String otherEntriesType;

    private String personalId;

    private String procedure;

    @ManyToOne(fetch = FetchType.LAZY)
    private PropertyCertificate propertyCertificate;

    @ManyToMany
    private Set<RealEstate> realEstates = new HashSet<>();

    private String sealType;

    private String section;

    @ManyToOne(fetch = FetchType.LAZY)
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
}
