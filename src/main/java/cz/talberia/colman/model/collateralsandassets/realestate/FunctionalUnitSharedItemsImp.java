/*
 * Links two functional units with a limit value. functionalUnit and impactFrom are separate lazily
 * fetched references, backing FunctionalUnit's hasSharedItemsWith and impactedFUs sets. The limit
 * is held both as limitValue with a currency string and as limitValueBCCY, and nothing here
 * converts between them.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class FunctionalUnitSharedItemsImp extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Currency of limitValue only; limitValueBCCY has no currency column of its own.
     */
    @Column(name = "CURRENCY")
    private String currency;

    /**
     * Owning side of FunctionalUnit.hasSharedItemsWith; the unit's set is filled from this column
     * only when the unit is loaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FUNCTIONAL_UNIT_ID")
    private FunctionalUnit functionalUnit;

    /**
     * Owning side of FunctionalUnit.impactedFUs. Nothing here stops it from naming the same unit
     * as functionalUnit.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IMPACT_FROM_ID")
    private FunctionalUnit impactFrom;

    @Column(name = "LIMIT_VALUE")
    private BigDecimal limitValue;

    @Column(name = "LIMIT_VALUE_BCCY")
    private BigDecimal limitValueBCCY;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public FunctionalUnit getImpactFrom() {
        return impactFrom;
    }

    public void setImpactFrom(FunctionalUnit impactFrom) {
        this.impactFrom = impactFrom;
    }

    public BigDecimal getLimitValue() {
        return limitValue;
    }

    public void setLimitValue(BigDecimal limitValue) {
        this.limitValue = limitValue;
    }

    public BigDecimal getLimitValueBCCY() {
        return limitValueBCCY;
    }

    public void setLimitValueBCCY(BigDecimal limitValueBCCY) {
        this.limitValueBCCY = limitValueBCCY;
    }
}
