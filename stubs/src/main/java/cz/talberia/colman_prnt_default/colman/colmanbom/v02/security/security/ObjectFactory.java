package cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public SecurityItem createSecurityItem() {
        return new SecurityItem();
    }

    public SecurityPledgeShare createSecurityPledgeShare() {
        return new SecurityPledgeShare();
    }

    public SecurityPledgeShareBlock createSecurityPledgeShareBlock() {
        return new SecurityPledgeShareBlock();
    }

    public SecurityPledgeShares createSecurityPledgeShares() {
        return new SecurityPledgeShares();
    }
}
