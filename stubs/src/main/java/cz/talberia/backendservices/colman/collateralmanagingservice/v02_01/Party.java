package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Party", propOrder = {"communityProperty", "legalOrganization", "person"})
public class Party {

    @XmlElement(name = "communityProperty")
    protected CommunityProperty communityProperty;
    @XmlElement(name = "legalOrganization")
    protected LegalOrganization legalOrganization;
    @XmlElement(name = "person")
    protected Person person;

    public CommunityProperty getCommunityProperty() {
        return communityProperty;
    }

    public void setCommunityProperty(CommunityProperty value) {
        this.communityProperty = value;
    }

    public LegalOrganization getLegalOrganization() {
        return legalOrganization;
    }

    public void setLegalOrganization(LegalOrganization value) {
        this.legalOrganization = value;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person value) {
        this.person = value;
    }
}
