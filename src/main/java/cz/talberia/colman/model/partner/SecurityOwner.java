/*
 * Maps a partner role under the SECURITY_OWNER discriminator that links the partner to a security
 * asset and records its share and ownership type as text.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("SECURITY_OWNER")
public class SecurityOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy link; several owner roles can point at one asset, each with its own share.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECURITY_OWNER_SECURITIES_TO_OWNER_ID")
    private SecurityAsset securitiesToOwner;

    /**
     * Stored as free text up to 4000 characters rather than a number, so the class neither parses
     * it nor relates it to other owners' shares.
     */
    @Column(name = "SECURITY_OWNER_OWNER_SHARE", length = 4000)
    private String ownerShare;

    @Column(name = "SECURITY_OWNER_OWNERSHIP_TYPE", length = 4000)
    private String ownershipType;

    public SecurityAsset getSecuritiesToOwner() {
        return securitiesToOwner;
    }

    public void setSecuritiesToOwner(SecurityAsset securitiesToOwner) {
        this.securitiesToOwner = securitiesToOwner;
    }

    public String getOwnerShare() {
        return ownerShare;
    }

    public void setOwnerShare(String ownerShare) {
        this.ownerShare = ownerShare;
    }

    public String getOwnershipType() {
        return ownershipType;
    }

    public void setOwnershipType(String ownershipType) {
        this.ownershipType = ownershipType;
    }
}
