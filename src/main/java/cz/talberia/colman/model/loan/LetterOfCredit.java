/*
 * Adds one amount column, filled only for rows whose LOAN_KIND is LETTER_OF_CREDIT, to the shared
 * single-table loan table.
 */
package cz.talberia.colman.model.loan;

import java.math.BigDecimal;
import javax.persistence.*;

@Entity
@DiscriminatorValue("LETTER_OF_CREDIT")
public class LetterOfCredit extends BasicLoan {

    private static final long serialVersionUID = 1L;

    @Column(name = "LETTER_OF_CREDIT_LOC_LIMIT", precision = 38, scale = 10)
    private BigDecimal locLimit;

    public BigDecimal getLocLimit() {
        return locLimit;
    }

    public void setLocLimit(BigDecimal locLimit) {
        this.locLimit = locLimit;
    }
}
