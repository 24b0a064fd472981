/*
 * Partner role linking a partner to a real-estate PropertyCertificate, loaded for discriminator
 * value MIGRATED_RE_OWNER. The certificate is fetched lazily through the role's own
 * MIGRATED_REAL_ESTATE_OWNER_SB_PROPERTY_CERTIFICATE_ID column.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import javax.persistence.*;

@Entity
@DiscriminatorValue("MIGRATED_RE_OWNER")
public class MigratedRealEstateOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MIGRATED_REAL_ESTATE_OWNER_SB_PROPERTY_CERTIFICATE_ID")
    private PropertyCertificate sbPropertyCertificate;

    public PropertyCertificate getSbPropertyCertificate() {
        return sbPropertyCertificate;
    }

    public void setSbPropertyCertificate(PropertyCertificate sbPropertyCertificate) {
        this.sbPropertyCertificate = sbPropertyCertificate;
    }
}
