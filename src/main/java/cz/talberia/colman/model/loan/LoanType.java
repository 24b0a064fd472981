/*
 * JPA entity for CMS_LOAN_TYPE that pairs a type code with two separate rate columns. It only
 * carries the values: every read and write goes straight through its getters and setters, with no
 * checks or derived values.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

/** Kind of loan with the loss-given-default rates the allocation uses for it. */
@Entity
@Table(name = "CMS_LOAN_TYPE")
public class LoanType extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CODE", length = 4000)
    private String code;

    /**
     * Precision 38 with scale 10 leaves 28 digits before the point and 10 after. A rate such as
     * 0.45 is therefore stored exactly. The column may be null.
     */
    @Column(name = "LGD_C", precision = 38, scale = 10)
    private BigDecimal lgdC;

    /**
     * Mapped the same way as lgdC but set independently, so one rate can be present while the
     * other is null.
     */
    @Column(name = "LGD_UC", precision = 38, scale = 10)
    private BigDecimal lgdUC;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public BigDecimal getLgdC() {
        return lgdC;
    }

    public void setLgdC(BigDecimal lgdC) {
        this.lgdC = lgdC;
    }

    public BigDecimal getLgdUC() {
        return lgdUC;
    }

    public void setLgdUC(BigDecimal lgdUC) {
        this.lgdUC = lgdUC;
    }
}
