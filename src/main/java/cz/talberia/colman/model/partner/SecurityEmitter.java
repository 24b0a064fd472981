/*
 * Maps a partner role under the SECURITY_EMITTER discriminator with two independent links to
 * security asset items: one owned single item and an inverse set of items.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@DiscriminatorValue("SECURITY_EMITTER")
public class SecurityEmitter extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side: this join column is what gets written for the single item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECURITY_EMITTER_SECURITY_ITEM_ID")
    private SecurityAssetItem securityItem;

    /**
     * Inverse side mapped by SecurityAssetItem.itemEmitter, so changes to this set are not saved;
     * only the item's itemEmitter field is. It starts as an empty set, not null.
     */
    @OneToMany(mappedBy = "itemEmitter")
    private Set<SecurityAssetItem> securityItems = new HashSet<>();

    public SecurityAssetItem getSecurityItem() {
        return securityItem;
    }

    public void setSecurityItem(SecurityAssetItem securityItem) {
        this.securityItem = securityItem;
    }

    public Set<SecurityAssetItem> getSecurityItems() {
        return securityItems;
    }

    public void setSecurityItems(Set<SecurityAssetItem> securityItems) {
        this.securityItems = securityItems;
    }
}
