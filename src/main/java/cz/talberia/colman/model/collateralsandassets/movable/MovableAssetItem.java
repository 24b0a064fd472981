/*
 * Maps one item of a movable asset, adding manufacturer, manufacturing number, short description,
 * purchase and current valuation prices, value date and year of manufacture to the common item
 * data. MeanOfTransport extends it, so these columns and accessors are shared with that subclass.
 */
package cz.talberia.colman.model.collateralsandassets.movable;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class MovableAssetItem extends CollateralAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * The current valuation and the purchase price are separate values, and neither is derived
     * from the other. An item bought for 500 and valued at 300 stores both figures as given.
     */
    @Column(name = "CURRENT_VALUATION_PRICE")
    private BigDecimal currentValuationPrice;

    @Column(name = "MANUFACTURER")
    private String manufacturer;

    @Column(name = "MNFG_NO")
    private String mnfgNo;

    @Column(name = "MOVABLE_ITEM_SHORT_DESC")
    private String movableItemShortDesc;

    @Column(name = "PURCHASE_PRICE")
    private BigDecimal purchasePrice;

    /**
     * A timestamp column, so the time of day is kept with the value date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALUE_DATE")
    private Date valueDate;

    /**
     * A boxed Integer, so an unknown year is stored as null; no range is checked.
     */
    @Column(name = "YEAR_OF_MANUFACTURE")
    private Integer yearOfManufacture;

    public BigDecimal getCurrentValuationPrice() {
        return currentValuationPrice;
    }

    public void setCurrentValuationPrice(BigDecimal currentValuationPrice) {
        this.currentValuationPrice = currentValuationPrice;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getMnfgNo() {
        return mnfgNo;
    }

    public void setMnfgNo(String mnfgNo) {
        this.mnfgNo = mnfgNo;
    }

    public String getMovableItemShortDesc() {
        return movableItemShortDesc;
    }

    public void setMovableItemShortDesc(String movableItemShortDesc) {
        this.movableItemShortDesc = movableItemShortDesc;
    }

    public BigDecimal getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(BigDecimal purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public void setValueDate(Date valueDate) {
        this.valueDate = valueDate;
    }

    public Integer getYearOfManufacture() {
        return yearOfManufacture;
    }

    public void setYearOfManufacture(Integer yearOfManufacture) {
        this.yearOfManufacture = yearOfManufacture;
    }
}
