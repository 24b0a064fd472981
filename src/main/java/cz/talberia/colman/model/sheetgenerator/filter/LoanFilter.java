package cz.talberia.colman.model.sheetgenerator.filter;

import cz.talberia.colman.model.loan.BasicLoan;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The loans an overview sheet is limited to (by id); empty means no limit. */
public class LoanFilter implements java.io.Serializable {

    private final List<Long> value = new ArrayList<>();

    public LoanFilter(Collection<? extends BasicLoan> loans) {
        if (loans != null) {
            for (BasicLoan loan : loans) {
                value.add(loan.getId());
            }
        }
    }

    public List<Long> getValue() {
        return value;
    }
}
