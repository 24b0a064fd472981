package cz.talberia.colman.model.collateralsandassets.other;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import javax.persistence.*;

@Entity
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
