/*
 * ModelingElementRelation subtype that ties a modeling to one collateral through COLLATERAL_ID. It
 * exposes a setter only.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A collateral shown in a modeling. */
@Entity
public class ModelingCollateralRelation extends ModelingElementRelation {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Collateral collateral;

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }
}
