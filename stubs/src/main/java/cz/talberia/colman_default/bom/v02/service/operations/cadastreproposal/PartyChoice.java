package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyChoice", propOrder = {"legalOrganization", "person"})
public class PartyChoice {

    @XmlElement(name = "legalOrganization")
    protected LegalOrganization legalOrganization;
    @XmlElement(name = "person")
    protected Person person;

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
