package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledges", propOrder = {"pledge"})
public class ThirdPartyPledges {

    @XmlElement(name = "pledge")
    protected List<ThirdPartyPledge> pledge;

    public List<ThirdPartyPledge> getPledge() {
        if (pledge == null) {
            pledge = new ArrayList<>();
        }
        return this.pledge;
    }
}
