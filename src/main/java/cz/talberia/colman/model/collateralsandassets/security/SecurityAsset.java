/*
 * Maps a collateral asset made of securities, with its owners and one custodian; Envers audits it
 * but records related entities only by id.
 */
package cz.talberia.colman.model.collateralsandassets.security;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.SecurityOwner;
import java.util.*;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class SecurityAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    /**
     * Inverse side: the foreign key belongs to SecurityOwner.securitiesToOwner, so an owner added
     * only here is not linked on flush. Persist and merge cascade to owners, removal does not, and
     * Envers skips this set.
     */
    @NotAudited
    @OneToMany(mappedBy = "securitiesToOwner", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<SecurityOwner> owner = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECURITY_CUSTODIAN_ID")
    private SecurityCustodian securityCustodian;

    public Set<SecurityOwner> getOwner() {
        return owner;
    }

    public void setOwner(Set<SecurityOwner> owner) {
        this.owner = owner;
    }

    public SecurityCustodian getSecurityCustodian() {
        return securityCustodian;
    }

    public void setSecurityCustodian(SecurityCustodian securityCustodian) {
        this.securityCustodian = securityCustodian;
    }
}
