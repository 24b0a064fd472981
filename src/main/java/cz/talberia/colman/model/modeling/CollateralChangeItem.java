package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A change of a collateral in a modeling. */
@Entity
public class CollateralChangeItem extends ChangeItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ASSET_CHANGE_ITEM_ID")
    private AssetChangeItem assetChangeItem;

    // The handler that deletes a modeled collateral leaves its items: they go with the collateral.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Collateral collateral;

    /** The changed field and its new value, as on AssetChangeItem; the activation precondition queries them. */
    @Column(name = "FIELD_NAME")
    private String fieldName;

    @Column(name = "FIELD_NEW_VALUE")
    private String fieldNewValue;

    @Override
    public CollateralChangeItem createSynchChild() {
        CollateralChangeItem child = copyChangeTo(new CollateralChangeItem());
        child.setCollateral(collateral);
        child.fieldName = fieldName;
        child.fieldNewValue = fieldNewValue;
        return child;
    }

    @Override
    protected Object getElement() {
        return java.util.Arrays.asList(collateral, fieldName, fieldNewValue);
    }

    public void setAssetChangeItem(AssetChangeItem assetChangeItem) {
        this.assetChangeItem = assetChangeItem;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }
}
