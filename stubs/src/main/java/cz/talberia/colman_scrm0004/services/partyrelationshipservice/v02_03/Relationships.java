package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Relationships", propOrder = {"relationship"})
public class Relationships {

    @XmlElement(name = "relationship")
    protected List<PartyRelationshipGetResponse> relationship;

    public List<PartyRelationshipGetResponse> getRelationship() {
        if (relationship == null) {
            relationship = new ArrayList<>();
        }
        return this.relationship;
    }
}
