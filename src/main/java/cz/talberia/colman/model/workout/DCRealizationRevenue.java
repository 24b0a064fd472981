package cz.talberia.colman.model.workout;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class DCRealizationRevenue extends cz.talberia.colman.model.workout.DCCostAndRevenue {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    private Date accountedDate;

    @ManyToOne(fetch = FetchType.LAZY)
    private SecurityAdministrator administrator;

    private BigDecimal amount;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAsset asset;

    private String currency;

    @Temporal(TemporalType.TIMESTAMP)
    private Date decisionDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date fxRateOnAccountingDate;

    private String lastTransition;

    @ManyToOne(fetch = FetchType.LAZY)
    private BasicLoan loan;

    private String mainLoanSplit;

    private String note;

    @ManyToMany
    private Set<RealizationRevenue> otherLoanSplits = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date realizationDate;

    private String receivedByBank;

    private String revenueType;

    private BigDecimal salePrice;

    private String titleOfRealization;

    private String workoutType;

    public Date getAccountedDate() {
        return accountedDate;
    }

    public void setAccountedDate(Date accountedDate) {
        this.accountedDate = accountedDate;
    }

    public SecurityAdministrator getAdministrator() {
        return administrator;
    }

    public void setAdministrator(SecurityAdministrator administrator) {
        this.administrator = administrator;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    public Date getDecisionDate() {
        return decisionDate;
    }

    public void setDecisionDate(Date decisionDate) {
        this.decisionDate = decisionDate;
    }

    public Date getFxRateOnAccountingDate() {
        return fxRateOnAccountingDate;
    }

    public void setFxRateOnAccountingDate(Date fxRateOnAccountingDate) {
        this.fxRateOnAccountingDate = fxRateOnAccountingDate;
    }

    public String getLastTransition() {
        return lastTransition;
    }

    public void setLastTransition(String lastTransition) {
        this.lastTransition = lastTransition;
    }

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }

    public String getMainLoanSplit() {
        return mainLoanSplit;
    }

    public void setMainLoanSplit(String mainLoanSplit) {
        this.mainLoanSplit = mainLoanSplit;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Set<RealizationRevenue> getOtherLoanSplits() {
        return otherLoanSplits;
    }

    public void setOtherLoanSplits(Set<RealizationRevenue> otherLoanSplits) {
        this.otherLoanSplits = otherLoanSplits;
    }

    public Date getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(Date realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getReceivedByBank() {
        return receivedByBank;
    }

    public void setReceivedByBank(String receivedByBank) {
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
