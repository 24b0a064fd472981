/*
 * Represents a bond holding: it adds a bond type and a security name, both unchecked plain
 * strings, to what SecurityAssetItem holds. Envers audits its changes but not the entities it
 * links to.
 */
package cz.talberia.colman.model.collateralsandassets.security;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class Bonds extends SecurityAssetItem {

    private static final long serialVersionUID = 1L;

    @Column(name = "BOND_TYPE")
    private String bondType;

    @Column(name = "SECURITY_NAME")
    private String securityName;

    public String getBondType() {
        return bondType;
    }

    public void setBondType(String bondType) {
        this.bondType = bondType;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }
}
