/*
 * Holds a portfolio guarantee as a JPA entity: a named initial limit with capacity and balance
 * figures, a maximum haircut, the issuer behind the guarantee, and the financial guarantee assets
 * linked to it. Every figure is a plain stored value that the accessors read and write as given.
 * Nothing here recomputes capacity from the limit or from the linked assets.
 */
package cz.talberia.colman.model.collateralsandassets.financialguarantee;

import cz.talberia.colman.model.partner.PortfolioGuaranteeIssuer;
import hu.appello.webdp.model.common.BaseEntity;
import java.math.BigDecimal;
import java.util.*;
import javax.persistence.*;

@Entity
public class PortfolioGurantee extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The absolute and percentage capacity pairs are independent columns. A limit of 1000 with 400
     * used is not turned into a free capacity of 600 or 60 percent here, so whoever sets one value
     * has to set the matching ones too.
     */
    @Column(name = "ACTUAL_CAPACITY")
    private BigDecimal actualCapacity;

    @Column(name = "ACTUAL_CAPACITY_PERCENTAGE")
    private BigDecimal actualCapacityPercentage;

    @Column(name = "BALANCE_SHEET")
    private BigDecimal balanceSheet;

    @Column(name = "FREE_CAPACITY")
    private BigDecimal freeCapacity;

    @Column(name = "FREE_CAPACITY_PERCENTAGE")
    private BigDecimal freeCapacityPercentage;

    /**
     * The portfolioGuarantee field of FinancialGuaranteeAsset owns this link, so adding or
     * removing an asset in this set alone does not change the stored link. No cascade is set, so
     * saving the portfolio does not save its assets.
     */
    @OneToMany(mappedBy = "portfolioGuarantee")
    private Set<FinancialGuaranteeAsset> guarantees = new HashSet<>();

    @Column(name = "INITIAL_LIMIT")
    private BigDecimal initialLimit;

    @Column(name = "MAX_HAIRCUT")
    private BigDecimal maxHaircut;

    @Column(name = "NAME_")
    private String name;

    /**
     * Loaded lazily on first access and not cascaded, so the issuer must already be persisted when
     * the portfolio is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PORTFOLIO_GUARANTEE_ISSUER_ID")
    private PortfolioGuaranteeIssuer portfolioGuaranteeIssuer;

    public BigDecimal getActualCapacity() {
        return actualCapacity;
    }

    public void setActualCapacity(BigDecimal actualCapacity) {
        this.actualCapacity = actualCapacity;
    }

    public BigDecimal getActualCapacityPercentage() {
        return actualCapacityPercentage;
    }

    public void setActualCapacityPercentage(BigDecimal actualCapacityPercentage) {
        this.actualCapacityPercentage = actualCapacityPercentage;
    }

    public BigDecimal getBalanceSheet() {
        return balanceSheet;
    }

    public void setBalanceSheet(BigDecimal balanceSheet) {
        this.balanceSheet = balanceSheet;
    }

    public BigDecimal getFreeCapacity() {
        return freeCapacity;
    }

    public void setFreeCapacity(BigDecimal freeCapacity) {
        this.freeCapacity = freeCapacity;
    }

    public BigDecimal getFreeCapacityPercentage() {
        return freeCapacityPercentage;
    }

    public void setFreeCapacityPercentage(BigDecimal freeCapacityPercentage) {
        this.freeCapacityPercentage = freeCapacityPercentage;
    }

    public Set<FinancialGuaranteeAsset> getGuarantees() {
        return guarantees;
    }

    public void setGuarantees(Set<FinancialGuaranteeAsset> guarantees) {
        this.guarantees = guarantees;
    }

    public BigDecimal getInitialLimit() {
        return initialLimit;
    }

    public void setInitialLimit(BigDecimal initialLimit) {
        this.initialLimit = initialLimit;
    }

    public BigDecimal getMaxHaircut() {
        return maxHaircut;
    }

    public void setMaxHaircut(BigDecimal maxHaircut) {
        this.maxHaircut = maxHaircut;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PortfolioGuaranteeIssuer getPortfolioGuaranteeIssuer() {
        return portfolioGuaranteeIssuer;
    }

    public void setPortfolioGuaranteeIssuer(PortfolioGuaranteeIssuer portfolioGuaranteeIssuer) {
        this.portfolioGuaranteeIssuer = portfolioGuaranteeIssuer;
    }
}
