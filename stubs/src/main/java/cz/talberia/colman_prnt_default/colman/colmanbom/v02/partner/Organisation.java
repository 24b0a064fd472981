package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Organisation", propOrder = {"legalForm", "legalOrgRegistryRecord", "name", "permanentAddress", "postalAddress", "registrationDate", "registrationNumber"})
public class Organisation {

    @XmlElement(name = "legalForm")
    protected String legalForm;
    @XmlElement(name = "legalOrgRegistryRecord")
    protected LegalOrgRegistryRecord legalOrgRegistryRecord;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "permanentAddress")
    protected Address permanentAddress;
    @XmlElement(name = "postalAddress")
    protected Address postalAddress;
    @XmlElement(name = "registrationDate")
    protected XMLGregorianCalendar registrationDate;
    @XmlElement(name = "registrationNumber")
    protected String registrationNumber;

    public String getLegalForm() {
        return legalForm;
    }

    public void setLegalForm(String value) {
        this.legalForm = value;
    }

    public LegalOrgRegistryRecord getLegalOrgRegistryRecord() {
        return legalOrgRegistryRecord;
    }

    public void setLegalOrgRegistryRecord(LegalOrgRegistryRecord value) {
        this.legalOrgRegistryRecord = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Address getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(Address value) {
        this.permanentAddress = value;
    }

    public Address getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(Address value) {
        this.postalAddress = value;
    }

    public XMLGregorianCalendar getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(XMLGregorianCalendar value) {
        this.registrationDate = value;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }
}
