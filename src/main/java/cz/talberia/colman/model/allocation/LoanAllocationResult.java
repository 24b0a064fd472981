/*
 * Holds the per-loan figures one allocation computes: balance-sheet outstanding, principal,
 * interest and risk amounts, the covered and uncovered parts, their BCCY counterparts, priority
 * and kind. It points at the loan it was computed for, and loan-asset link results point back at
 * it through allocationLoan. Several amounts are kept both in the loan's own currency and in BCCY,
 * and nothing here converts one into the other.
 */
package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.loan.BasicLoan;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** The allocation result of a loan. */
@Entity
// Same table as the hierarchy: ModelingManagerBean reads the name from this class's own @Table.
@Table(name = "CMS_ALLOCATION_RESULT")
public class LoanAllocationResult extends AllocationResult {

    private static final long serialVersionUID = 1L;

    /**
     * kind is stored as a String rather than as this enum, so code converts with name() and
     * valueOf(), and valueOf throws IllegalArgumentException on text that matches no constant.
     */
    public enum LoanAllocationResultKind { INDIVIDUAL, MPL, EXTERNAL }

    /**
     * Inverse side of LoanAssetAllocationResult.allocationLoan; the link rows own the foreign key,
     * so changing this set alone stores nothing.
     */
    @OneToMany(mappedBy = "allocationLoan")
    private Set<LoanAssetAllocationResult> allocationLinks = new HashSet<>();

    /**
     * Write-only through methods: it has a setter but no getter here, as do
     * clearedCoveredRiskValue, directLinkRelation, origBSOutstandingValue and riskValue.
     */
    @Column(name = "BS_OUT_STANDING_VALUE")
    private BigDecimal BSOutStandingValue;

    @Column(name = "BS_OUT_STANDING_VALUE_BCCY")
    private BigDecimal BSOutStandingValueBCCY;

    /**
     * A plain string, not a relation, so the database does not check it against any other table.
     */
    @Column(name = "BORROWER_ID")
    private String borrowerID;

    @Column(name = "CLEARED_COVERED_RISK_VALUE")
    private BigDecimal clearedCoveredRiskValue;

    @Column(name = "CLEARED_COVERED_RISK_VALUE_BCCY")
    private BigDecimal clearedCoveredRiskValueBCCY;

    @Column(name = "COVERED_RISK_VALUE")
    private BigDecimal coveredRiskValue;

    @Column(name = "COVERED_RISK_VALUE_BCCY")
    private BigDecimal coveredRiskValueBCCY;

    @Column(name = "COVERED_RISK_VALUE_BY_FLOATING_ASSETS_BCCY")
    private BigDecimal coveredRiskValueByFloatingAssetsBCCY;

    /**
     * Primitive, so a new result reads false until the setter is called.
     */
    @Column(name = "DIRECT_LINK_RELATION")
    private boolean directLinkRelation;

    @Column(name = "KIND")
    private String kind;

    /**
     * Lazy: getLoan can return a proxy that loads on first use and needs an open session; the
     * delete cascade removes these rows in the database when the loan row is deleted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private BasicLoan loan;

    @Column(name = "LOAN_CURRENCY")
    private String loanCurrency;

    @Column(name = "ORIG_BS_OUTSTANDING_VALUE")
    private BigDecimal origBSOutstandingValue;

    @Column(name = "ORIG_BS_OUTSTANDING_VALUE_BCCY")
    private BigDecimal origBSOutstandingValueBCCY;

    @Column(name = "ORIGINAL_COVERED_RISK_VALUE_BCCY")
    private BigDecimal originalCoveredRiskValueBCCY;

    @Column(name = "OUTSTANDING_VALUE_BCCY")
    private BigDecimal outstandingValueBCCY;

    @Column(name = "PRINCIPLE_AND_INTEREST_VALUE_BCCY")
    private BigDecimal principleAndInterestValueBCCY;

    @Column(name = "PRINCIPLE_VALUE_BCCY")
    private BigDecimal principleValueBCCY;

    /**
     * BigDecimal here, while AssetAllocationResult reads the same PRIORITY column as Integer, so
     * stored values must fit both types.
     */
    @Column(name = "PRIORITY")
    private BigDecimal priority;

    @Column(name = "RELEVANT_RISK_VALUE_FOR_CNB")
    private BigDecimal relevantRiskValueForCnb;

    @Column(name = "RISK_VALUE")
    private BigDecimal riskValue;

    @Column(name = "RISK_VALUE_BCCY")
    private BigDecimal riskValueBCCY;

    /**
     * The uncovered amounts are stored, not derived: nothing here computes them from the
     * outstanding and covered fields. For example, with 100 outstanding and 60 covered, uncovered
     * reads 40 only if the caller sets it, so the caller keeps them consistent.
     */
    @Column(name = "UNCOVERED_BS_OUTSTANDING_VALUE")
    private BigDecimal uncoveredBSOutstandingValue;

    @Column(name = "UNCOVERED_OUTSTANDING_VALUE")
    private BigDecimal uncoveredOutstandingValue;

    @Column(name = "UNCOVERED_PRINCIPLE_AND_INTEREST_VALUE")
    private BigDecimal uncoveredPrincipleAndInterestValue;

    @Column(name = "UNCOVERED_PRINCIPLE_VALUE")
    private BigDecimal uncoveredPrincipleValue;

    @Column(name = "UNCOVERED_RISK_VALUE")
    private BigDecimal uncoveredRiskValue;

    @Column(name = "UNCOVERED_RISK_VALUE_BCCY")
    private BigDecimal uncoveredRiskValueBCCY;

    /**
     * Returns the live set, not a copy.
     */
    public Set<LoanAssetAllocationResult> getAllocationLinks() {
        return allocationLinks;
    }

    /**
     * Replaces the set reference; on a loaded entity this swaps out the collection Hibernate
     * manages, while changing the set returned by getAllocationLinks keeps it.
     */
    public void setAllocationLinks(Set<LoanAssetAllocationResult> allocationLinks) {
        this.allocationLinks = allocationLinks;
    }

    public void setBSOutStandingValue(BigDecimal BSOutStandingValue) {
        this.BSOutStandingValue = BSOutStandingValue;
    }

    public BigDecimal getBSOutStandingValueBCCY() {
        return BSOutStandingValueBCCY;
    }

    public void setBSOutStandingValueBCCY(BigDecimal BSOutStandingValueBCCY) {
        this.BSOutStandingValueBCCY = BSOutStandingValueBCCY;
    }

    public String getBorrowerID() {
        return borrowerID;
    }

    public void setBorrowerID(String borrowerID) {
        this.borrowerID = borrowerID;
    }

    public void setClearedCoveredRiskValue(BigDecimal clearedCoveredRiskValue) {
        this.clearedCoveredRiskValue = clearedCoveredRiskValue;
    }

    public BigDecimal getClearedCoveredRiskValueBCCY() {
        return clearedCoveredRiskValueBCCY;
    }

    public void setClearedCoveredRiskValueBCCY(BigDecimal clearedCoveredRiskValueBCCY) {
        this.clearedCoveredRiskValueBCCY = clearedCoveredRiskValueBCCY;
    }

    public BigDecimal getCoveredRiskValue() {
        return coveredRiskValue;
    }

    public void setCoveredRiskValue(BigDecimal coveredRiskValue) {
        this.coveredRiskValue = coveredRiskValue;
    }

    public BigDecimal getCoveredRiskValueBCCY() {
        return coveredRiskValueBCCY;
    }

    public void setCoveredRiskValueBCCY(BigDecimal coveredRiskValueBCCY) {
        this.coveredRiskValueBCCY = coveredRiskValueBCCY;
    }

    public BigDecimal getCoveredRiskValueByFloatingAssetsBCCY() {
        return coveredRiskValueByFloatingAssetsBCCY;
    }

    public void setCoveredRiskValueByFloatingAssetsBCCY(BigDecimal coveredRiskValueByFloatingAssetsBCCY) {
        this.coveredRiskValueByFloatingAssetsBCCY = coveredRiskValueByFloatingAssetsBCCY;
    }

    public void setDirectLinkRelation(boolean directLinkRelation) {
        this.directLinkRelation = directLinkRelation;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public void setLoanCurrency(String loanCurrency) {
        this.loanCurrency = loanCurrency;
    }

    public void setOrigBSOutstandingValue(BigDecimal origBSOutstandingValue) {
        this.origBSOutstandingValue = origBSOutstandingValue;
    }

    public BigDecimal getOrigBSOutstandingValueBCCY() {
        return origBSOutstandingValueBCCY;
    }

    public void setOrigBSOutstandingValueBCCY(BigDecimal origBSOutstandingValueBCCY) {
        this.origBSOutstandingValueBCCY = origBSOutstandingValueBCCY;
    }

    public BigDecimal getOriginalCoveredRiskValueBCCY() {
        return originalCoveredRiskValueBCCY;
    }

    public void setOriginalCoveredRiskValueBCCY(BigDecimal originalCoveredRiskValueBCCY) {
        this.originalCoveredRiskValueBCCY = originalCoveredRiskValueBCCY;
    }

    public BigDecimal getOutstandingValueBCCY() {
        return outstandingValueBCCY;
    }

    public void setOutstandingValueBCCY(BigDecimal outstandingValueBCCY) {
        this.outstandingValueBCCY = outstandingValueBCCY;
    }

    public BigDecimal getPrincipleAndInterestValueBCCY() {
        return principleAndInterestValueBCCY;
    }

    public void setPrincipleAndInterestValueBCCY(BigDecimal principleAndInterestValueBCCY) {
        this.principleAndInterestValueBCCY = principleAndInterestValueBCCY;
    }

    public BigDecimal getPrincipleValueBCCY() {
        return principleValueBCCY;
    }

    public void setPrincipleValueBCCY(BigDecimal principleValueBCCY) {
        this.principleValueBCCY = principleValueBCCY;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public BigDecimal getRelevantRiskValueForCnb() {
        return relevantRiskValueForCnb;
    }

    public void setRelevantRiskValueForCnb(BigDecimal relevantRiskValueForCnb) {
        this.relevantRiskValueForCnb = relevantRiskValueForCnb;
    }

    public void setRiskValue(BigDecimal riskValue) {
        this.riskValue = riskValue;
    }

    public BigDecimal getRiskValueBCCY() {
        return riskValueBCCY;
    }

    public void setRiskValueBCCY(BigDecimal riskValueBCCY) {
        this.riskValueBCCY = riskValueBCCY;
    }

    public BigDecimal getUncoveredBSOutstandingValue() {
        return uncoveredBSOutstandingValue;
    }

    public void setUncoveredBSOutstandingValue(BigDecimal uncoveredBSOutstandingValue) {
        this.uncoveredBSOutstandingValue = uncoveredBSOutstandingValue;
    }

    public BigDecimal getUncoveredOutstandingValue() {
        return uncoveredOutstandingValue;
    }

    public void setUncoveredOutstandingValue(BigDecimal uncoveredOutstandingValue) {
        this.uncoveredOutstandingValue = uncoveredOutstandingValue;
    }

    public BigDecimal getUncoveredPrincipleAndInterestValue() {
        return uncoveredPrincipleAndInterestValue;
    }

    public void setUncoveredPrincipleAndInterestValue(BigDecimal uncoveredPrincipleAndInterestValue) {
        this.uncoveredPrincipleAndInterestValue = uncoveredPrincipleAndInterestValue;
    }

    public BigDecimal getUncoveredPrincipleValue() {
        return uncoveredPrincipleValue;
    }

    public void setUncoveredPrincipleValue(BigDecimal uncoveredPrincipleValue) {
        this.uncoveredPrincipleValue = uncoveredPrincipleValue;
    }

    public BigDecimal getUncoveredRiskValue() {
        return uncoveredRiskValue;
    }

    public void setUncoveredRiskValue(BigDecimal uncoveredRiskValue) {
        this.uncoveredRiskValue = uncoveredRiskValue;
    }

    public BigDecimal getUncoveredRiskValueBCCY() {
        return uncoveredRiskValueBCCY;
    }

    public void setUncoveredRiskValueBCCY(BigDecimal uncoveredRiskValueBCCY) {
        this.uncoveredRiskValueBCCY = uncoveredRiskValueBCCY;
    }
}
