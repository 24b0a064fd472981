package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityPledgeShareBlock", propOrder = {"pledgeShares", "security"})
public class SecurityPledgeShareBlock {

    @XmlElement(name = "pledgeShares")
    protected SecurityPledgeShares pledgeShares;
    @XmlElement(name = "security")
    protected List<SecurityItem> security;

    public SecurityPledgeShares getPledgeShares() {
        return pledgeShares;
    }

    public void setPledgeShares(SecurityPledgeShares value) {
        this.pledgeShares = value;
    }

    public List<SecurityItem> getSecurity() {
        if (security == null) {
            security = new ArrayList<>();
        }
        return this.security;
    }
}
