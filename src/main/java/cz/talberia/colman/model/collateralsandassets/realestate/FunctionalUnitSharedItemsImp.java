package cz.talberia.colman.model.collateralsandassets.realestate;

import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class FunctionalUnitSharedItemsImp extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String currency;

    @ManyToOne(fetch = FetchType.LAZY)
    private FunctionalUnit functionalUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    private FunctionalUnit impactFrom;

    private BigDecimal limitValue;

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
