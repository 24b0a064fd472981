/*
 * Persists one batch allocation as processing start and end times, a calculation date and a flag
 * for whether the pseudo allocation finished; through methods, only the calculation date can be
 * read and only the flag can be set.
 */
package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** A batch allocation over all clusters. */
@Entity
@Table(name = "CMS_ALLOCATION_RUN_BATCH")
public class AllocationRunBatch extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CALCULATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date calculationDate;

    @Column(name = "END_OF_PROCESSING")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endOfProcessing;

    /**
     * Primitive, so a new batch reads false until setPseudoAllocationFinished is called.
     */
    @Column(name = "PSEUDO_ALLOCATION_FINISHED")
    private boolean pseudoAllocationFinished;

    @Column(name = "START_OF_PROCESSING")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startOfProcessing;

    public Date getCalculationDate() {
        return calculationDate;
    }

    public void setPseudoAllocationFinished(boolean pseudoAllocationFinished) {
        this.pseudoAllocationFinished = pseudoAllocationFinished;
    }
}
