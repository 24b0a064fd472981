/*
 * Partner role tying a partner to a movable asset as its owner, chosen by discriminator value
 * MOVABLE_OWNER. The asset is read lazily through MOVABLE_OWNER_MOVABLE_ASSET_ID.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("MOVABLE_OWNER")
public class MovableOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MOVABLE_OWNER_MOVABLE_ASSET_ID")
    private MovableAsset movableAsset;

    public MovableAsset getMovableAsset() {
        return movableAsset;
    }

    public void setMovableAsset(MovableAsset movableAsset) {
        this.movableAsset = movableAsset;
    }
}
