package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BondPledgeShareBlock", propOrder = {"bond", "pledgeShares"})
public class BondPledgeShareBlock {

    @XmlElement(name = "bond")
    protected List<Bond> bond;
    @XmlElement(name = "pledgeShares")
    protected BondPledgeShares pledgeShares;

    public List<Bond> getBond() {
        if (bond == null) {
            bond = new ArrayList<>();
        }
        return this.bond;
    }

    public BondPledgeShares getPledgeShares() {
        return pledgeShares;
    }

    public void setPledgeShares(BondPledgeShares value) {
        this.pledgeShares = value;
    }
}
