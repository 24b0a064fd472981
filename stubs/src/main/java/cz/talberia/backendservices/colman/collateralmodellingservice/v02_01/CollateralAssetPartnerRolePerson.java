package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssetPartnerRolePerson", propOrder = {"additionalDegree", "degree", "forename", "surname"})
public class CollateralAssetPartnerRolePerson {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "forename")
    protected String forename;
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

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
