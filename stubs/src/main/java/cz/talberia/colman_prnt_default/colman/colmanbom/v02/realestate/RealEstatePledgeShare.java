package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.PartnerReferred;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledgeShare", propOrder = {"pledgeShare", "pledger"})
public class RealEstatePledgeShare {

    @XmlElement(name = "pledgeShare")
    protected CSCadastreFraction pledgeShare;
    @XmlElement(name = "pledger")
    protected List<PartnerReferred> pledger;

    public CSCadastreFraction getPledgeShare() {
        return pledgeShare;
    }

    public void setPledgeShare(CSCadastreFraction value) {
        this.pledgeShare = value;
    }

    public List<PartnerReferred> getPledger() {
        if (pledger == null) {
            pledger = new ArrayList<>();
        }
        return this.pledger;
    }
}
