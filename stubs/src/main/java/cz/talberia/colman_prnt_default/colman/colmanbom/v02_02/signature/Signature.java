package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Signature", propOrder = {"detailedPerson", "organisation", "person", "roleType"})
public class Signature {

    @XmlElement(name = "detailedPerson")
    protected RepresentativeSignature detailedPerson;
    @XmlElement(name = "organisation")
    protected OrganisationSignature organisation;
    @XmlElement(name = "person")
    protected PersonSignature person;
    @XmlElement(name = "roleType")
    protected String roleType;

    public RepresentativeSignature getDetailedPerson() {
        return detailedPerson;
    }

    public void setDetailedPerson(RepresentativeSignature value) {
        this.detailedPerson = value;
    }

    public OrganisationSignature getOrganisation() {
        return organisation;
    }

    public void setOrganisation(OrganisationSignature value) {
        this.organisation = value;
    }

    public PersonSignature getPerson() {
        return person;
    }

    public void setPerson(PersonSignature value) {
        this.person = value;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String value) {
        this.roleType = value;
    }
}
