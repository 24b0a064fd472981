package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import cz.talberia.colman_default.bom.v02.service.Paging;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetRelationshipsRequest", propOrder = {"paging", "relationship"})
public class GetRelationshipsRequest {

    @XmlElement(name = "paging")
    protected Paging paging;
    @XmlElement(name = "relationship")
    protected PartyRelationshipGet relationship;

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging value) {
        this.paging = value;
    }

    public PartyRelationshipGet getRelationship() {
        return relationship;
    }

    public void setRelationship(PartyRelationshipGet value) {
        this.relationship = value;
    }
}
