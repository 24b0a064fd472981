/*
 * Maps one partner role stored under the RECIEVABLE_SUBDEBTOR discriminator, pointing at a
 * receivable asset through its own join column.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("RECIEVABLE_SUBDEBTOR")
public class RecievableSubdebtor extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Uses a column separate from the receivable owner role, so one asset can carry both roles
     * independently; lazy, so it loads on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RECIEVABLE_SUBDEBTOR_RECEIVABLE_ASSET_ID")
    private ReceivableAsset receivableAsset;

    public ReceivableAsset getReceivableAsset() {
        return receivableAsset;
    }

    public void setReceivableAsset(ReceivableAsset receivableAsset) {
        this.receivableAsset = receivableAsset;
    }
}
