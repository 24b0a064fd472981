package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateEntry", propOrder = {"cadastreDocuments", "companyRegistrationNumber", "contractIdentification", "contractSignatureDate", "description", "legalRelationship", "otherEntriesType", "ownershipCertificateEntryRealEstateLinks", "personalIdentification", "procedure", "sealType", "section", "validFrom"})
public class OwnershipCertificateEntry {

    @XmlElement(name = "cadastreDocuments")
    protected CadastreDocuments cadastreDocuments;
    @XmlElement(name = "companyRegistrationNumber")
    protected String companyRegistrationNumber;
    @XmlElement(name = "contractIdentification")
    protected String contractIdentification;
    @XmlElement(name = "contractSignatureDate")
    protected XMLGregorianCalendar contractSignatureDate;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "legalRelationship")
    protected String legalRelationship;
    @XmlElement(name = "otherEntriesType")
    protected String otherEntriesType;
    @XmlElement(name = "ownershipCertificateEntryRealEstateLinks")
    protected OwnershipCertificateEntryRealEstateLinks ownershipCertificateEntryRealEstateLinks;
    @XmlElement(name = "personalIdentification")
    protected String personalIdentification;
    @XmlElement(name = "procedure")
    protected String procedure;
    @XmlElement(name = "sealType")
    protected String sealType;
    @XmlElement(name = "section")
    protected String section;
    @XmlElement(name = "validFrom")
    protected XMLGregorianCalendar validFrom;

    public CadastreDocuments getCadastreDocuments() {
        return cadastreDocuments;
    }

    public void setCadastreDocuments(CadastreDocuments value) {
        this.cadastreDocuments = value;
    }

    public String getCompanyRegistrationNumber() {
        return companyRegistrationNumber;
    }

    public void setCompanyRegistrationNumber(String value) {
        this.companyRegistrationNumber = value;
    }

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String value) {
        this.contractIdentification = value;
    }

    public XMLGregorianCalendar getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(XMLGregorianCalendar value) {
        this.contractSignatureDate = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getLegalRelationship() {
        return legalRelationship;
    }

    public void setLegalRelationship(String value) {
        this.legalRelationship = value;
    }

    public String getOtherEntriesType() {
        return otherEntriesType;
    }

    public void setOtherEntriesType(String value) {
        this.otherEntriesType = value;
    }

    public OwnershipCertificateEntryRealEstateLinks getOwnershipCertificateEntryRealEstateLinks() {
        return ownershipCertificateEntryRealEstateLinks;
    }

    public void setOwnershipCertificateEntryRealEstateLinks(OwnershipCertificateEntryRealEstateLinks value) {
        this.ownershipCertificateEntryRealEstateLinks = value;
    }

    public String getPersonalIdentification() {
        return personalIdentification;
    }

    public void setPersonalIdentification(String value) {
        this.personalIdentification = value;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String value) {
        this.procedure = value;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String value) {
        this.sealType = value;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String value) {
        this.section = value;
    }

    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }
}
