package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateEntry", propOrder = {"cadastreDocuments", "description", "legalRelationship", "otherEntriesType", "ownershipCertificateEntryRealEstateLinks", "procedure", "sealType", "section"})
public class OwnershipCertificateEntry {

    @XmlElement(name = "cadastreDocuments")
    protected CadastreDocuments cadastreDocuments;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "legalRelationship")
    protected String legalRelationship;
    @XmlElement(name = "otherEntriesType")
    protected String otherEntriesType;
    @XmlElement(name = "ownershipCertificateEntryRealEstateLinks")
    protected OwnershipCertificateEntryRealEstateLinks ownershipCertificateEntryRealEstateLinks;
    @XmlElement(name = "procedure")
    protected String procedure;
    @XmlElement(name = "sealType")
    protected String sealType;
    @XmlElement(name = "section")
    protected String section;

    public CadastreDocuments getCadastreDocuments() {
        return cadastreDocuments;
    }

    public void setCadastreDocuments(CadastreDocuments value) {
        this.cadastreDocuments = value;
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
}
