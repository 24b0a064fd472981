/*
 * JPA entity in the joined DC cost-and-revenue hierarchy that adds no columns and reports no
 * other-loan splits.
 */
package cz.talberia.colman.model.workout;

import java.util.Collections;
import java.util.Set;
import javax.persistence.*;

@Entity
public class DCAssignmentRevenue extends DCCostAndRevenue<DCAssignmentRevenue> {

    private static final long serialVersionUID = 1L;

    /** Only realization revenues are split to other loans. */
    @Override
    public Set<DCAssignmentRevenue> getOtherLoanSplits() {
        // Collections.emptySet() is immutable, so a caller that adds to the returned set gets
        // UnsupportedOperationException.
        return Collections.emptySet();
    }
}
