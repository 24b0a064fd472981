package cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityPledgeShares", propOrder = {"pledgeShare"})
public class SecurityPledgeShares {

    @XmlElement(name = "pledgeShare")
    protected List<SecurityPledgeShare> pledgeShare;

    public List<SecurityPledgeShare> getPledgeShare() {
        if (pledgeShare == null) {
            pledgeShare = new ArrayList<>();
        }
        return this.pledgeShare;
    }
}
