/*
 * Maps a guarantee pledged as collateral, adding one issuer link to the common collateral asset
 * data. Envers audits the entity, and the issuer is kept as a reference that need not be audited
 * itself.
 */
package cz.talberia.colman.model.collateralsandassets.guarantee;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class GuaranteeAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    // The new issuer of the registration's converter (CMSCollateralAssetToGuaranteeAssetConverter) is saved with the asset.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "GUARANTEE_ISSUER_ID")
    private GuaranteeIssuer guaranteeIssuer;

    public GuaranteeIssuer getGuaranteeIssuer() {
        return guaranteeIssuer;
    }

    public void setGuaranteeIssuer(GuaranteeIssuer guaranteeIssuer) {
        this.guaranteeIssuer = guaranteeIssuer;
    }

    public static String getDescriptorId() {
        // Passes this class literal to the module constant lookup, so every caller gets the
        // GuaranteeAsset identifier.
        return CSCollateralModuleConstant.getDescriptorId(GuaranteeAsset.class);
    }
}
