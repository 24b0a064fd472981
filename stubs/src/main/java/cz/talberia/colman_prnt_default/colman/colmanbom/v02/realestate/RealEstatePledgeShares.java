package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledgeShares", propOrder = {"pledgeShare"})
public class RealEstatePledgeShares {

    @XmlElement(name = "pledgeShare")
    protected List<RealEstatePledgeShare> pledgeShare;

    public List<RealEstatePledgeShare> getPledgeShare() {
        if (pledgeShare == null) {
            pledgeShare = new ArrayList<>();
        }
        return this.pledgeShare;
    }
}
