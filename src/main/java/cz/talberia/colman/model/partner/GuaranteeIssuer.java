/*
 * Records a partner as issuer of one guarantee, as a partner-role row with discriminator
 * GUARANTEE_ISSUER and a lazy foreign key to the guarantee asset.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("GUARANTEE_ISSUER")
public class GuaranteeIssuer extends PartnerRole implements CollateralAssetHistoryItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GUARANTEE_ISSUER_GUARANTEE_ASSET_ID")
    private GuaranteeAsset guaranteeAsset;

    @Override
    public CollateralAsset getAsset() {
        // Returns the guarantee asset directly as the collateral asset; the result is null while
        // none is set.
        return guaranteeAsset;
    }

    public GuaranteeAsset getGuaranteeAsset() {
        return guaranteeAsset;
    }

    public void setGuaranteeAsset(GuaranteeAsset guaranteeAsset) {
        this.guaranteeAsset = guaranteeAsset;
    }
}
