/*
 * JPA entity for a realization revenue in the joined DC cost-and-revenue hierarchy. It adds its
 * own columns: accounting and realization timestamps, sale price, amount received, an FX rate,
 * currency and several text fields, plus lazy links to a collateral asset and a loan. Rows also
 * link to each other through MAIN_LOAN_SPLIT_ID: a row names its main split in mainLoanSplit, and
 * that main split lists the rows naming it in otherLoanSplits. Every accessor reads or writes one
 * field without checks.
 */
package cz.talberia.colman.model.workout;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class DCRealizationRevenue extends DCCostAndRevenue<DCRealizationRevenue> {

    private static final long serialVersionUID = 1L;

    /**
     * TIMESTAMP keeps the time of day, not only the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ACCOUNTED_DATE")
    private Date accountedDate;

    @Column(name = "ADMINISTRATOR")
    private String administrator;

    /**
     * The asset may be fetched only on first access, which then needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ASSET_ID")
    private CollateralAsset asset;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "FX_RATE_ON_ACCOUNTING_DATE")
    private BigDecimal fxRateOnAccountingDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    private BasicLoan loan;

    /**
     * Owning side of the self-reference: only this field writes MAIN_LOAN_SPLIT_ID, so a split is
     * linked to its main revenue by setting it here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MAIN_LOAN_SPLIT_ID")
    private DCRealizationRevenue mainLoanSplit;

    /**
     * Length 4000 shapes only the generated column; the setter does not cut longer text.
     */
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "NOTE", length = 4000)
    private String note;

    /**
     * Inverse side of mainLoanSplit, so changing only this set writes nothing to the database.
     * CascadeType.REMOVE deletes each split in it when this revenue is removed through the entity
     * manager. It starts as an empty HashSet, so a new instance returns a set here unless the
     * setter is given null.
     */
    @OneToMany(mappedBy = "mainLoanSplit", cascade = CascadeType.REMOVE)
    private Set<DCRealizationRevenue> otherLoanSplits = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REALIZATION_DATE")
    private Date realizationDate;

    @Column(name = "RECEIVED_BY_BANK")
    private BigDecimal receivedByBank;

    @Column(name = "REVENUE_TYPE")
    private String revenueType;

    @Column(name = "SALE_PRICE")
    private BigDecimal salePrice;

    @Column(name = "TITLE_OF_REALIZATION")
    private String titleOfRealization;

    @Column(name = "WORKOUT_TYPE")
    private String workoutType;

    public Date getAccountedDate() {
        return accountedDate;
    }

    public void setAccountedDate(Date accountedDate) {
        this.accountedDate = accountedDate;
    }

    public String getAdministrator() {
        return administrator;
    }

    public void setAdministrator(String administrator) {
        this.administrator = administrator;
    }

    public CollateralAsset getAsset() {
        return asset;
    }

    public void setAsset(CollateralAsset asset) {
        this.asset = asset;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getFxRateOnAccountingDate() {
        return fxRateOnAccountingDate;
    }

    public void setFxRateOnAccountingDate(BigDecimal fxRateOnAccountingDate) {
        this.fxRateOnAccountingDate = fxRateOnAccountingDate;
    }

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }

    public DCRealizationRevenue getMainLoanSplit() {
        return mainLoanSplit;
    }

    /**
     * Sets only this end; the main split's otherLoanSplits is not touched, so code that reads that
     * set in the same session must add this revenue to it as well.
     */
    public void setMainLoanSplit(DCRealizationRevenue mainLoanSplit) {
        this.mainLoanSplit = mainLoanSplit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns the live field, not a copy; changes made through it act on this entity.
     */
    public Set<DCRealizationRevenue> getOtherLoanSplits() {
        return otherLoanSplits;
    }

    /**
     * Replaces the whole set, but what gets stored is still decided by each split's own
     * mainLoanSplit.
     */
    public void setOtherLoanSplits(Set<DCRealizationRevenue> otherLoanSplits) {
        this.otherLoanSplits = otherLoanSplits;
    }

    public Date getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(Date realizationDate) {
        this.realizationDate = realizationDate;
    }

    public BigDecimal getReceivedByBank() {
        return receivedByBank;
    }

    public void setReceivedByBank(BigDecimal receivedByBank) {
        this.receivedByBank = receivedByBank;
    }

    public String getRevenueType() {
        return revenueType;
    }

    public void setRevenueType(String revenueType) {
        this.revenueType = revenueType;
    }

    public BigDecimal getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }

    public String getTitleOfRealization() {
        return titleOfRealization;
    }

    public void setTitleOfRealization(String titleOfRealization) {
        this.titleOfRealization = titleOfRealization;
    }

    public String getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(String workoutType) {
        this.workoutType = workoutType;
    }
}
