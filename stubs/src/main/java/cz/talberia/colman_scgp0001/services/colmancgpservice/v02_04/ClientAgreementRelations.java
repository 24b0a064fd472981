package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientAgreementRelations", propOrder = {"partyProductInstanceRelation"})
public class ClientAgreementRelations {

    @XmlElement(name = "partyProductInstanceRelation")
    protected List<FullProductInstancePartyRelation> partyProductInstanceRelation;

    public List<FullProductInstancePartyRelation> getPartyProductInstanceRelation() {
        if (partyProductInstanceRelation == null) {
            partyProductInstanceRelation = new ArrayList<>();
        }
        return this.partyProductInstanceRelation;
    }
}
