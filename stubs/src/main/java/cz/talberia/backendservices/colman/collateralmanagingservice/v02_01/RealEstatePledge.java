package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledge", propOrder = {"pledgeShare", "pledger"})
public class RealEstatePledge {

    @XmlElement(name = "pledgeShare")
    protected CSCadastreFraction pledgeShare;
    @XmlElement(name = "pledger")
    protected RealEstatePledger pledger;

    public CSCadastreFraction getPledgeShare() {
        return pledgeShare;
    }

    public void setPledgeShare(CSCadastreFraction value) {
        this.pledgeShare = value;
    }

    public RealEstatePledger getPledger() {
        return pledger;
    }

    public void setPledger(RealEstatePledger value) {
        this.pledger = value;
    }
}
