package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import javax.persistence.*;

/** A collateral shown in a modeling. */
@Entity
public class ModelingCollateralRelation extends ModelingElementRelation {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }
}
