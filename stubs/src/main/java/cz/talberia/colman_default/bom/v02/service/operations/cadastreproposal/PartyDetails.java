package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyDetails", propOrder = {"partyDetail"})
public class PartyDetails {

    @XmlElement(name = "partyDetail")
    protected List<PartyDetail> partyDetail;

    public List<PartyDetail> getPartyDetail() {
        if (partyDetail == null) {
            partyDetail = new ArrayList<>();
        }
        return this.partyDetail;
    }
}
