package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BondPledgeShares", propOrder = {"pledgeShare"})
public class BondPledgeShares {

    @XmlElement(name = "pledgeShare")
    protected List<BondPledgeShare> pledgeShare;

    public List<BondPledgeShare> getPledgeShare() {
        if (pledgeShare == null) {
            pledgeShare = new ArrayList<>();
        }
        return this.pledgeShare;
    }
}
