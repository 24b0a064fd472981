package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_ALLOCATION_RUN_BATCH")
public class AllocationRunBatch extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CALCULATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date calculationDate;

    @Column(name = "PSEUDO_ALLOCATION_FINISHED")
    private boolean pseudoAllocationFinished;

    public Date getCalculationDate() {
        return calculationDate;
    }

    public void setCalculationDate(Date calculationDate) {
        this.calculationDate = calculationDate;
    }

    public boolean isPseudoAllocationFinished() {
        return pseudoAllocationFinished;
    }

    public void setPseudoAllocationFinished(boolean pseudoAllocationFinished) {
        this.pseudoAllocationFinished = pseudoAllocationFinished;
    }
}
