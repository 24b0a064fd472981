/*
 * Entity for one kind of security item that adds a registration number to the SecurityAssetItem
 * columns; Envers audits it and keeps references as ids.
 */
package cz.talberia.colman.model.collateralsandassets.security;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class FarmStockWarrants extends SecurityAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Free text, nullable by JPA default; no format is checked.
     */
    @Column(name = "REGISTRATION_NUMBER")
    private String registrationNumber;

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
}
