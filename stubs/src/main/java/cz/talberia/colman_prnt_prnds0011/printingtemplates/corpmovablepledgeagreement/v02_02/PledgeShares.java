package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PledgeShares", propOrder = {"pledgeShare"})
public class PledgeShares {

    @XmlElement(name = "pledgeShare")
    protected List<PledgeShare> pledgeShare;

    public List<PledgeShare> getPledgeShare() {
        if (pledgeShare == null) {
            pledgeShare = new ArrayList<>();
        }
        return this.pledgeShare;
    }
}
