package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyRelationshipGetResponse", propOrder = {"partyRelationshipType", "relatedClient", "relationshipId"})
public class PartyRelationshipGetResponse {

    @XmlElement(name = "partyRelationshipType")
    protected String partyRelationshipType;
    @XmlElement(name = "relatedClient")
    protected RelatedClient relatedClient;
    @XmlElement(name = "relationshipId")
    protected String relationshipId;

    public String getPartyRelationshipType() {
        return partyRelationshipType;
    }

    public void setPartyRelationshipType(String value) {
        this.partyRelationshipType = value;
    }

    public RelatedClient getRelatedClient() {
        return relatedClient;
    }

    public void setRelatedClient(RelatedClient value) {
        this.relatedClient = value;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(String value) {
        this.relationshipId = value;
    }
}
