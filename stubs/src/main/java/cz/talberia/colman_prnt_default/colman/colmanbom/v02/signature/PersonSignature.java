package cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonSignature", propOrder = {"additionalDegree", "degree", "forename", "gender", "spouseConsent", "surname"})
@XmlSeeAlso({RepresentativeSignature.class})
public class PersonSignature {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "gender")
    protected String gender;
    @XmlElement(name = "spouseConsent")
    protected Boolean spouseConsent;
    @XmlElement(name = "surname")
    protected String surname;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String value) {
        this.additionalDegree = value;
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

    public Boolean isSpouseConsent() {
        return spouseConsent;
    }

    public void setSpouseConsent(Boolean value) {
        this.spouseConsent = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
