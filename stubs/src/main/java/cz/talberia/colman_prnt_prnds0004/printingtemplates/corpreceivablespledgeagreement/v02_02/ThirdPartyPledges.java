package cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledges", propOrder = {"thirdPartyPledge"})
public class ThirdPartyPledges {

    @XmlElement(name = "thirdPartyPledge")
    protected List<ThirdPartyPledge> thirdPartyPledge;

    public List<ThirdPartyPledge> getThirdPartyPledge() {
        if (thirdPartyPledge == null) {
            thirdPartyPledge = new ArrayList<>();
        }
        return this.thirdPartyPledge;
    }
}
