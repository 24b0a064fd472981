package cz.talberia.colman.model.collateralsandassets.movable;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class MovableAssetItem extends cz.talberia.colman.model.collateralsandassets.CollateralAssetItem {

    private static final long serialVersionUID = 1L;

    private BigDecimal currentValuationPrice;

    private String manufacturer;

    private String mnfgNo;

    private String movableItemShortDesc;

    private BigDecimal purchasePrice;

    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;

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
