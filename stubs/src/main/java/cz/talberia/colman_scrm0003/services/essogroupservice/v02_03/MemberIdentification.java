package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MemberIdentification", propOrder = {"membership", "organization", "partyType", "person"})
public class MemberIdentification {

    @XmlElement(name = "membership")
    protected Membership membership;
    @XmlElement(name = "organization")
    protected Organization organization;
    @XmlElement(name = "partyType")
    protected String partyType;
    @XmlElement(name = "person")
    protected Person person;

    public Membership getMembership() {
        return membership;
    }

    public void setMembership(Membership value) {
        this.membership = value;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization value) {
        this.organization = value;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String value) {
        this.partyType = value;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person value) {
        this.person = value;
    }
}
