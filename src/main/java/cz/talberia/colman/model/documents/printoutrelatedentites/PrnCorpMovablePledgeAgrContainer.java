/*
 * Holds movable-pledge printout values as one row of CMS_PRN_CORP_MOVABLE_PLEDGE_AGR_CONTAINER: a
 * collateral and supplier link, a minimum supplies value with its currency, and a storage address.
 * The collateral can only be set here, and the supplier can be both read and set.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.Supplier;
import java.math.BigDecimal;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_CORP_MOVABLE_PLEDGE_AGR_CONTAINER")
public class PrnCorpMovablePledgeAgrContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    /**
     * The amount and its currency sit in separate columns, and nothing here keeps them consistent.
     * A non-null amount with a null currency is stored as it is.
     */
    @Column(name = "MIN_SUPPLIES_VALUE_AMOUNT")
    private BigDecimal minSuppliesValueAmount;

    @Column(name = "MIN_SUPPLIES_VALUE_CURRENCY")
    private String minSuppliesValueCurrency;

    /**
     * Lazily loaded, so getSupplier returns a proxy whose data is read only inside an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUPPLIER_ID")
    private Supplier supplier;

    /**
     * Stored as one free-text column, not as a structured address.
     */
    @Column(name = "SUPPLIES_STORAGE_ADDRESS")
    private String suppliesStorageAddress;

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public BigDecimal getMinSuppliesValueAmount() {
        return minSuppliesValueAmount;
    }

    public String getMinSuppliesValueCurrency() {
        return minSuppliesValueCurrency;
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
}
