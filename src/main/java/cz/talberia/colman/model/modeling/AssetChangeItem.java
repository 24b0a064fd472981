/*
 * ChangeItem subtype recording that one field of a collateral asset takes a new value within a
 * modeling; it can be tied to a CollateralChangeItem. createSynchChild builds its copy for another
 * model on top of ChangeItem.copyChangeTo. getElement feeds ChangeItem.equals0, so two items match
 * when class, change type, asset, field name and value all agree.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import javax.persistence.*;

/** A change of an asset in a modeling. */
@Entity
public class AssetChangeItem extends ChangeItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    /**
     * Link to a collateral change item. createSynchChild does not copy it, so a synch child starts
     * without one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_CHANGE_ITEM_ID")
    private CollateralChangeItem collateralChangeItem;

    /**
     * Field name and new value are both text, so a value of any type must be written as a string.
     */
    @Column(name = "FIELD_NAME")
    private String fieldName;

    @Column(name = "FIELD_NEW_VALUE")
    private String fieldNewValue;

    @Override
    public AssetChangeItem createSynchChild() {
        // copyChangeTo sets only the change type. The asset, field and value are copied below,
        // while model, parent, synch parent and collateralChangeItem stay unset for the caller to
        // fill.
        AssetChangeItem child = copyChangeTo(new AssetChangeItem());
        child.setCollateralAsset(collateralAsset);
        child.setFieldName(fieldName);
        child.setFieldNewValue(fieldNewValue);
        return child;
    }

    @Override
    protected Object getElement() {
        // List equality compares position by position using each entry's equals, and null equals
        // null. For example, [asset A, "x", "5"] matches only another [asset A, "x", "5"].
        return java.util.Arrays.asList(collateralAsset, fieldName, fieldNewValue);
    }

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public CollateralChangeItem getCollateralChangeItem() {
        return collateralChangeItem;
    }

    public void setCollateralChangeItem(CollateralChangeItem collateralChangeItem) {
        this.collateralChangeItem = collateralChangeItem;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNewValue() {
        return fieldNewValue;
    }

    public void setFieldNewValue(String fieldNewValue) {
        this.fieldNewValue = fieldNewValue;
    }
}
