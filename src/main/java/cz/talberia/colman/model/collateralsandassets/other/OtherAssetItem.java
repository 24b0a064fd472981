package cz.talberia.colman.model.collateralsandassets.other;

import javax.persistence.*;

@Entity
public class OtherAssetItem extends cz.talberia.colman.model.collateralsandassets.CollateralAssetItem {

    private static final long serialVersionUID = 1L;

    private String otherItemShortDesc;

    public String getOtherItemShortDesc() {
        return otherItemShortDesc;
    }

    public void setOtherItemShortDesc(String otherItemShortDesc) {
        this.otherItemShortDesc = otherItemShortDesc;
    }
}
