package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientOverview", propOrder = {"additionalDegree", "birthCountry", "birthDate", "birthPlace", "degree", "forename", "maidenName", "personalId", "roles", "surname"})
public class ClientOverview {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "birthCountry")
    protected String birthCountry;
    @XmlElement(name = "birthDate")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "birthPlace")
    protected String birthPlace;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "maidenName")
    protected String maidenName;
    @XmlElement(name = "personalId")
    protected String personalId;
    @XmlElement(name = "roles")
    protected Roles roles;
    @XmlElement(name = "surname")
    protected String surname;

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

    public Roles getRoles() {
        return roles;
    }

    public void setRoles(Roles value) {
        this.roles = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
