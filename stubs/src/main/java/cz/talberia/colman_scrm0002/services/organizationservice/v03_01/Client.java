package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"cluid", "contacts", "freeProfession", "legalForm", "name", "profile", "registrationAuthority", "registrationDate", "registrationNumber", "section", "subSection", "taxResidency", "taxationId", "typeOfRegister"})
public class Client {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "contacts")
    protected Contacts contacts;
    @XmlElement(name = "freeProfession")
    protected FreeProfession freeProfession;
    @XmlElement(name = "legalForm")
    protected String legalForm;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "profile")
    protected Profile profile;
    @XmlElement(name = "registrationAuthority")
    protected String registrationAuthority;
    @XmlElement(name = "registrationDate")
    protected XMLGregorianCalendar registrationDate;
    @XmlElement(name = "registrationNumber")
    protected String registrationNumber;
    @XmlElement(name = "section")
    protected String section;
    @XmlElement(name = "subSection")
    protected String subSection;
    @XmlElement(name = "taxResidency")
    protected String taxResidency;
    @XmlElement(name = "taxationId")
    protected String taxationId;
    @XmlElement(name = "typeOfRegister")
    protected String typeOfRegister;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public void setContacts(Contacts value) {
        this.contacts = value;
    }

    public FreeProfession getFreeProfession() {
        return freeProfession;
    }

    public void setFreeProfession(FreeProfession value) {
        this.freeProfession = value;
    }

    public String getLegalForm() {
        return legalForm;
    }

    public void setLegalForm(String value) {
        this.legalForm = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile value) {
        this.profile = value;
    }

    public String getRegistrationAuthority() {
        return registrationAuthority;
    }

    public void setRegistrationAuthority(String value) {
        this.registrationAuthority = value;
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

    public String getSection() {
        return section;
    }

    public void setSection(String value) {
        this.section = value;
    }

    public String getSubSection() {
        return subSection;
    }

    public void setSubSection(String value) {
        this.subSection = value;
    }

    public String getTaxResidency() {
        return taxResidency;
    }

    public void setTaxResidency(String value) {
        this.taxResidency = value;
    }

    public String getTaxationId() {
        return taxationId;
    }

    public void setTaxationId(String value) {
        this.taxationId = value;
    }

    public String getTypeOfRegister() {
        return typeOfRegister;
    }

    public void setTypeOfRegister(String value) {
        this.typeOfRegister = value;
    }
}
