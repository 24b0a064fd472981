/*
 * Records which partner provides a given collateral, as a partner-role row with discriminator
 * COLLATERAL_PROVIDER. It also points to the original partner role, and exposes the collateral's
 * asset through the CollateralAssetHistoryItem contract.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import javax.persistence.*;

/** The partner who provides a collateral. */
@Entity
@DiscriminatorValue("COLLATERAL_PROVIDER")
public class CollateralProvider extends PartnerRole implements CollateralAssetHistoryItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_PROVIDER_COLLATERAL_ID")
    private Collateral collateral;

    /**
     * A self-reference to another PartnerRole row, null when not set; no method here follows it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_PROVIDER_ORIGINAL_PARTNER_ROLE_ID")
    private PartnerRole originalPartnerRole;

    @Override
    public CollateralAsset getAsset() {
        // Returns null when no collateral is set. Otherwise, reading the lazy collateral loads it,
        // and its asset is returned.
        return collateral == null ? null : collateral.getCollateralAsset();
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public PartnerRole getOriginalPartnerRole() {
        return originalPartnerRole;
    }

    public void setOriginalPartnerRole(PartnerRole originalPartnerRole) {
        this.originalPartnerRole = originalPartnerRole;
    }
}
