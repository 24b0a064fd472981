package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypedDeed", propOrder = {"applicationNumber", "author", "commencementDate", "createdDate", "deedType", "description", "numberOfCopies"})
public class TypedDeed {

    @XmlElement(name = "applicationNumber")
    protected String applicationNumber;
    @XmlElement(name = "author")
    protected String author;
    @XmlElement(name = "commencementDate")
    protected XMLGregorianCalendar commencementDate;
    @XmlElement(name = "createdDate")
    protected XMLGregorianCalendar createdDate;
    @XmlElement(name = "deedType")
    protected String deedType;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "numberOfCopies")
    protected Integer numberOfCopies;

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String value) {
        this.applicationNumber = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        this.author = value;
    }

    public XMLGregorianCalendar getCommencementDate() {
        return commencementDate;
    }

    public void setCommencementDate(XMLGregorianCalendar value) {
        this.commencementDate = value;
    }

    public XMLGregorianCalendar getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(XMLGregorianCalendar value) {
        this.createdDate = value;
    }

    public String getDeedType() {
        return deedType;
    }

    public void setDeedType(String value) {
        this.deedType = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Integer getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setNumberOfCopies(Integer value) {
        this.numberOfCopies = value;
    }
}
