package cz.talberia.colman.model.collateralsandassets.security;

import javax.persistence.*;

@Entity
public class SecurityCustodian extends cz.talberia.colman.model.partner.PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private SecurityAsset securities;

    public SecurityAsset getSecurities() {
        return securities;
    }

    public void setSecurities(SecurityAsset securities) {
        this.securities = securities;
    }
}
