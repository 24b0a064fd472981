package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.PartnerReferred;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BondPledgeShare", propOrder = {"ownerShare", "pledger"})
public class BondPledgeShare {

    @XmlElement(name = "ownerShare")
    protected CSFraction ownerShare;
    @XmlElement(name = "pledger")
    protected List<PartnerReferred> pledger;

    public CSFraction getOwnerShare() {
        return ownerShare;
    }

    public void setOwnerShare(CSFraction value) {
        this.ownerShare = value;
    }

    public List<PartnerReferred> getPledger() {
        if (pledger == null) {
            pledger = new ArrayList<>();
        }
        return this.pledger;
    }
}
