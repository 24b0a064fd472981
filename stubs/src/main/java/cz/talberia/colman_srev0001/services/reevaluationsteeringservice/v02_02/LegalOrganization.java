/*
 * Binds an organization's name, contact mechanisms and registration number to fields, which are
 * emitted in that propOrder sequence.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalOrganization", propOrder = {"name", "partyContactMechanisms", "registrationNumber"})
public class LegalOrganization {

    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "partyContactMechanisms")
    protected PartyContactMechanisms partyContactMechanisms;
    @XmlElement(name = "registrationNumber")
    protected String registrationNumber;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public PartyContactMechanisms getPartyContactMechanisms() {
        return partyContactMechanisms;
    }

    public void setPartyContactMechanisms(PartyContactMechanisms value) {
        this.partyContactMechanisms = value;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }
}
