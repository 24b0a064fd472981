package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import javax.persistence.*;

/** The owner of a pledged real estate (or of a share of it). */
@Entity
@DiscriminatorValue("REAL_ESTATE_PLEDGER")
public class RealEstatePledger extends RealEstatePledgerGen implements CollateralAssetHistoryItem {

    private static final long serialVersionUID = 1L;

    @Override
    public CollateralAsset getAsset() {
        return getFunctionalUnit();
    }
}
