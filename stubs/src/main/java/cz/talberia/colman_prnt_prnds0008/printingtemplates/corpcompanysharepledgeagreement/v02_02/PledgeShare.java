package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PledgeShare", propOrder = {"ownerShare", "pledger"})
public class PledgeShare {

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
