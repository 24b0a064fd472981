package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractParty", propOrder = {"onBehalfOf"})
@XmlSeeAlso({LegalOrganization.class, Person.class})
public class AbstractParty {

    @XmlElement(name = "onBehalfOf")
    protected PartyId onBehalfOf;

    public PartyId getOnBehalfOf() {
        return onBehalfOf;
    }

    public void setOnBehalfOf(PartyId value) {
        this.onBehalfOf = value;
    }
}
