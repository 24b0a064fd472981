package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActingPerson", propOrder = {"actingPersonRole", "forename", "surname"})
public class ActingPerson {

    @XmlElement(name = "actingPersonRole")
    protected String actingPersonRole;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "surname")
    protected String surname;

    public String getActingPersonRole() {
        return actingPersonRole;
    }

    public void setActingPersonRole(String value) {
        this.actingPersonRole = value;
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
