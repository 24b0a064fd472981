package cz.talberia.colman.model.workout;

import java.util.Collections;
import java.util.Set;
import javax.persistence.*;

@Entity
public class DCCost extends DCCostAndRevenue<DCCost> {

    private static final long serialVersionUID = 1L;

    /** Only realization revenues are split to other loans. */
    @Override
    public Set<DCCost> getOtherLoanSplits() {
        return Collections.emptySet();
    }
}
