/*
 * Maps a partner role acting as securities custodian, linked lazily through SECURITIES_ID to a
 * SecurityAsset; that key is independent of SecurityAsset's SECURITY_CUSTODIAN_ID.
 */
package cz.talberia.colman.model.collateralsandassets.security;

import cz.talberia.colman.model.partner.PartnerRole;
import javax.persistence.*;

@Entity
public class SecurityCustodian extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECURITIES_ID")
    private SecurityAsset securities;

    public SecurityAsset getSecurities() {
        return securities;
    }

    public void setSecurities(SecurityAsset securities) {
        this.securities = securities;
    }
}
