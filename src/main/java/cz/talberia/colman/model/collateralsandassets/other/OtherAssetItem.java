/*
 * Maps one item of an other asset, adding a short description to the common item data.
 * PledgedCompanyShareOAI extends it.
 */
package cz.talberia.colman.model.collateralsandassets.other;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class OtherAssetItem extends CollateralAssetItem {

    private static final long serialVersionUID = 1L;

    @Column(name = "OTHER_ITEM_SHORT_DESC")
    private String otherItemShortDesc;

    public String getOtherItemShortDesc() {
        return otherItemShortDesc;
    }

    public void setOtherItemShortDesc(String otherItemShortDesc) {
        this.otherItemShortDesc = otherItemShortDesc;
    }
}
