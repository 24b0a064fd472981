package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person", propOrder = {"additionalDegree", "degree", "forename", "partyContactMechanisms", "personalId", "surname"})
public class Person {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "partyContactMechanisms")
    protected PartyContactMechanisms partyContactMechanisms;
    @XmlElement(name = "personalId")
    protected String personalId;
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

    public PartyContactMechanisms getPartyContactMechanisms() {
        return partyContactMechanisms;
    }

    public void setPartyContactMechanisms(PartyContactMechanisms value) {
        this.partyContactMechanisms = value;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String value) {
        this.personalId = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
