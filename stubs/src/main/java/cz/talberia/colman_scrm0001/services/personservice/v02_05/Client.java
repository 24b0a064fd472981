package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"additionalDegree", "birthCountry", "birthDate", "birthPlace", "citizenship", "cluid", "contacts", "degree", "forename", "gender", "idCards", "maidenName", "personalId", "salutation", "surname", "taxResidency", "taxResidencyUntil"})
public class Client {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "birthCountry")
    protected String birthCountry;
    @XmlElement(name = "birthDate")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "birthPlace")
    protected String birthPlace;
    @XmlElement(name = "citizenship")
    protected String citizenship;
    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "contacts")
    protected Contacts contacts;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "gender")
    protected String gender;
    @XmlElement(name = "idCards")
    protected IdCards idCards;
    @XmlElement(name = "maidenName")
    protected String maidenName;
    @XmlElement(name = "personalId")
    protected String personalId;
    @XmlElement(name = "salutation")
    protected String salutation;
    @XmlElement(name = "surname")
    protected String surname;
    @XmlElement(name = "taxResidency")
    protected String taxResidency;
    @XmlElement(name = "taxResidencyUntil")
    protected XMLGregorianCalendar taxResidencyUntil;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String value) {
        this.additionalDegree = value;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String value) {
        this.birthCountry = value;
    }

    public XMLGregorianCalendar getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(XMLGregorianCalendar value) {
        this.birthDate = value;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String value) {
        this.birthPlace = value;
    }

    public String getCitizenship() {
        return citizenship;
    }

    public void setCitizenship(String value) {
        this.citizenship = value;
    }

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

    public String getDegree() {
        return degree;
    }

    public void setDegree(String value) {
        this.degree = value;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String value) {
        this.forename = value;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String value) {
        this.gender = value;
    }

    public IdCards getIdCards() {
        return idCards;
    }

    public void setIdCards(IdCards value) {
        this.idCards = value;
    }

    public String getMaidenName() {
        return maidenName;
    }

    public void setMaidenName(String value) {
        this.maidenName = value;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String value) {
        this.personalId = value;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String value) {
        this.salutation = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }

    public String getTaxResidency() {
        return taxResidency;
    }

    public void setTaxResidency(String value) {
        this.taxResidency = value;
    }

    public XMLGregorianCalendar getTaxResidencyUntil() {
        return taxResidencyUntil;
    }

    public void setTaxResidencyUntil(XMLGregorianCalendar value) {
        this.taxResidencyUntil = value;
    }
}
