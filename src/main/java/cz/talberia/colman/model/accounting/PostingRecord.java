package cz.talberia.colman.model.accounting;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

/** One posting of a posting batch. */
@Entity
@Table(name = "CMS_POSTING_RECORD")
public class PostingRecord extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "POSTING_BATCH_ID")
    private PostingBatch postingBatch;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "POSTING_DATE")
    private Date postingDate;

    @Column(name = "GL_ACCOUNT_NUMBER", length = 4000)
    private String glAccountNumber;

    @Column(name = "COST_CENTRE", length = 4000)
    private String costCentre;

    @Column(name = "PROFIT_CENTRE", length = 4000)
    private String profitCentre;

    @Column(name = "TRADING_PARTNER_ID", length = 4000)
    private String tradingPartnerId;

    @Column(name = "CURRENCY", length = 4000)
    private String currency;

    @Column(name = "BALANCE", precision = 38, scale = 10)
    private BigDecimal balance;

    @Column(name = "BALANCE_BCCY", precision = 38, scale = 10)
    private BigDecimal balanceBCCY;

    @Column(name = "PREVIOUS_BALANCE", precision = 38, scale = 10)
    private BigDecimal previousBalance;

    @Column(name = "PREVIOUS_BALANCE_BCCY", precision = 38, scale = 10)
    private BigDecimal previousBalanceBCCY;

    @Column(name = "POSTED_VALUE", precision = 38, scale = 10)
    private BigDecimal postedValue;

    @Column(name = "POSTED_VALUE_BCCY", precision = 38, scale = 10)
    private BigDecimal postedValueBCCY;

    public PostingBatch getPostingBatch() {
        return postingBatch;
    }

    public void setPostingBatch(PostingBatch postingBatch) {
        this.postingBatch = postingBatch;
    }

    public Date getPostingDate() {
        return postingDate;
    }

    public void setPostingDate(Date postingDate) {
        this.postingDate = postingDate;
    }

    public String getGlAccountNumber() {
        return glAccountNumber;
    }

    public void setGlAccountNumber(String glAccountNumber) {
        this.glAccountNumber = glAccountNumber;
    }

    public String getCostCentre() {
        return costCentre;
    }

    public void setCostCentre(String costCentre) {
        this.costCentre = costCentre;
    }

    public String getProfitCentre() {
        return profitCentre;
    }

    public void setProfitCentre(String profitCentre) {
        this.profitCentre = profitCentre;
    }

    public String getTradingPartnerId() {
        return tradingPartnerId;
    }

    public void setTradingPartnerId(String tradingPartnerId) {
        this.tradingPartnerId = tradingPartnerId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getBalanceBCCY() {
        return balanceBCCY;
    }

    public void setBalanceBCCY(BigDecimal balanceBCCY) {
        this.balanceBCCY = balanceBCCY;
    }

    public BigDecimal getPreviousBalance() {
        return previousBalance;
    }

    public void setPreviousBalance(BigDecimal previousBalance) {
        this.previousBalance = previousBalance;
    }

    public BigDecimal getPreviousBalanceBCCY() {
        return previousBalanceBCCY;
    }

    public void setPreviousBalanceBCCY(BigDecimal previousBalanceBCCY) {
        this.previousBalanceBCCY = previousBalanceBCCY;
    }

    public BigDecimal getPostedValue() {
        return postedValue;
    }

    public void setPostedValue(BigDecimal postedValue) {
        this.postedValue = postedValue;
    }

    public BigDecimal getPostedValueBCCY() {
        return postedValueBCCY;
    }

    public void setPostedValueBCCY(BigDecimal postedValueBCCY) {
        this.postedValueBCCY = postedValueBCCY;
    }
}
