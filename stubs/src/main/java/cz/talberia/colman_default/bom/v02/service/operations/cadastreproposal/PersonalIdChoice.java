package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonalIdChoice", propOrder = {"personalIdNotGiven", "personalIdValue"})
public class PersonalIdChoice {

    @XmlElement(name = "personalIdNotGiven")
    protected Boolean personalIdNotGiven;
    @XmlElement(name = "personalIdValue")
    protected PersonalIdValue personalIdValue;

    public Boolean isPersonalIdNotGiven() {
        return personalIdNotGiven;
    }

    public void setPersonalIdNotGiven(Boolean value) {
        this.personalIdNotGiven = value;
    }

    public PersonalIdValue getPersonalIdValue() {
        return personalIdValue;
    }

    public void setPersonalIdValue(PersonalIdValue value) {
        this.personalIdValue = value;
    }
}
