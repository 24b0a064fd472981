package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person", propOrder = {"additionalDegree", "birthDate", "degree", "forename", "gender", "permanentAddress", "personalId", "postalAddress", "surname"})
public class Person {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "birthDate")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "gender")
    protected String gender;
    @XmlElement(name = "permanentAddress")
    protected Address permanentAddress;
    @XmlElement(name = "personalId")
    protected String personalId;
    @XmlElement(name = "postalAddress")
    protected Address postalAddress;
    @XmlElement(name = "surname")
    protected String surname;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String value) {
        this.additionalDegree = value;
    }

    public XMLGregorianCalendar getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(XMLGregorianCalendar value) {
        this.birthDate = value;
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

    public Address getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(Address value) {
        this.permanentAddress = value;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String value) {
        this.personalId = value;
    }

    public Address getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(Address value) {
        this.postalAddress = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
