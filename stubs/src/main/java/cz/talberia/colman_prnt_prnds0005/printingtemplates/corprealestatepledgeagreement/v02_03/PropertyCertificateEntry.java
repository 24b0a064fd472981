package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyCertificateEntry", propOrder = {"description", "documentType", "legalRelationship", "procedure", "section"})
public class PropertyCertificateEntry {

    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "documentType")
    protected String documentType;
    @XmlElement(name = "legalRelationship")
    protected String legalRelationship;
    @XmlElement(name = "procedure")
    protected String procedure;
    @XmlElement(name = "section")
    protected String section;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String value) {
        this.documentType = value;
    }

    public String getLegalRelationship() {
        return legalRelationship;
    }

    public void setLegalRelationship(String value) {
        this.legalRelationship = value;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String value) {
        this.procedure = value;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String value) {
        this.section = value;
    }
}
