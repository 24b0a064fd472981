package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Party", propOrder = {"communityProperty", "legalOrganization", "objectUUID", "partyType", "person"})
public class Party {

    @XmlElement(name = "communityProperty")
    protected SJM communityProperty;
    @XmlElement(name = "legalOrganization")
    protected LegalOrganization legalOrganization;
    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "partyType")
    protected String partyType;
    @XmlElement(name = "person")
    protected Person person;

    public SJM getCommunityProperty() {
        return communityProperty;
    }

    public void setCommunityProperty(SJM value) {
        this.communityProperty = value;
    }

    public LegalOrganization getLegalOrganization() {
        return legalOrganization;
    }

    public void setLegalOrganization(LegalOrganization value) {
        this.legalOrganization = value;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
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
