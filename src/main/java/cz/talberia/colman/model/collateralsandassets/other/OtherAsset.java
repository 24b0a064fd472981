/*
 * Maps a collateral asset whose only data of its own is its set of owners; the rest comes from the
 * common collateral asset.
 */
package cz.talberia.colman.model.collateralsandassets.other;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import java.util.*;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class OtherAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    /**
     * Each OtherAssetOwner's otherAsset field stores this link, so that field has to point here.
     * New owners are persisted or merged with the asset, and changes to the set are not recorded
     * by Envers.
     */
    @NotAudited
    @OneToMany(mappedBy = "otherAsset", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<OtherAssetOwner> otherAssetOwners = new HashSet<>();

    public Set<OtherAssetOwner> getOtherAssetOwners() {
        return otherAssetOwners;
    }

    public void setOtherAssetOwners(Set<OtherAssetOwner> otherAssetOwners) {
        this.otherAssetOwners = otherAssetOwners;
    }
}
