package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyContactMechanisms", propOrder = {"partyContactMechanism"})
public class PartyContactMechanisms {

    @XmlElement(name = "partyContactMechanism")
    protected List<PostalAddress> partyContactMechanism;

    public List<PostalAddress> getPartyContactMechanism() {
        if (partyContactMechanism == null) {
            partyContactMechanism = new ArrayList<>();
        }
        return this.partyContactMechanism;
    }
}
