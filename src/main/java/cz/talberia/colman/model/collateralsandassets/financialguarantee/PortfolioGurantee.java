package cz.talberia.colman.model.collateralsandassets.financialguarantee;

import cz.talberia.colman.model.partner.PortfolioGuaranteeIssuer;
import java.math.BigDecimal;
import java.util.*;
import javax.persistence.*;

@Entity
public class PortfolioGurantee extends hu.appello.webdp.model.common.BaseEntity {

    private static final long serialVersionUID = 1L;

    private BigDecimal actualCapacity;

    private BigDecimal actualCapacityPercentage;

    private BigDecimal balanceSheet;

    private String freeCapacity;

    private BigDecimal freeCapacityPercentage;

    @OneToMany(mappedBy = "portfolioGuarantee")
    private Set<FinancialGuaranteeAsset> guarantees = new HashSet<>();

    private String initialLimit;

    private BigDecimal maxHaircut;

    @Column(name = "NAME_")
    private String name;

    @ManyToOne(fetch = FetchType.LAZY)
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

    public String getFreeCapacity() {
        return freeCapacity;
    }

    public void setFreeCapacity(String freeCapacity) {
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

    public String getInitialLimit() {
        return initialLimit;
    }

    public void setInitialLimit(String initialLimit) {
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
