package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledge", propOrder = {"pledgeShare", "pledger"})
public class RealEstatePledge {

    @XmlElement(name = "pledgeShare")
    protected CSFraction pledgeShare;
    @XmlElement(name = "pledger")
    protected RealEstatePledger pledger;

    public CSFraction getPledgeShare() {
        return pledgeShare;
    }

    public void setPledgeShare(CSFraction value) {
        this.pledgeShare = value;
    }

    public RealEstatePledger getPledger() {
        return pledger;
    }

    public void setPledger(RealEstatePledger value) {
        this.pledger = value;
    }
}
