package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.Supplier;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_CORP_MOVABLE_PLEDGE_AGR_CONTAINER")
public class PrnCorpMovablePledgeAgrContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @Column(name = "MIN_SUPPLIES_VALUE_AMOUNT")
    private BigDecimal minSuppliesValueAmount;

    @Column(name = "MIN_SUPPLIES_VALUE_CURRENCY")
    private String minSuppliesValueCurrency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUPPLIER_ID")
    private Supplier supplier;

    @Column(name = "SUPPLIES_STORAGE_ADDRESS")
    private String suppliesStorageAddress;

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public BigDecimal getMinSuppliesValueAmount() {
        return minSuppliesValueAmount;
    }

    public void setMinSuppliesValueAmount(BigDecimal minSuppliesValueAmount) {
        this.minSuppliesValueAmount = minSuppliesValueAmount;
    }

    public String getMinSuppliesValueCurrency() {
        return minSuppliesValueCurrency;
    }

    public void setMinSuppliesValueCurrency(String minSuppliesValueCurrency) {
        this.minSuppliesValueCurrency = minSuppliesValueCurrency;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public String getSuppliesStorageAddress() {
        return suppliesStorageAddress;
    }

    public void setSuppliesStorageAddress(String suppliesStorageAddress) {
        this.suppliesStorageAddress = suppliesStorageAddress;
    }
}
