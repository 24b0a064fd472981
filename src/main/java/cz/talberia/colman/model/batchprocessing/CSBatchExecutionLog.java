/*
 * Maps one row of CMS_BATCH_EXECUTION_LOG for one batch job run: the job name, item count, status,
 * error text and the finish time, which stays null while the run is open. Column names and sizes
 * come from the field annotations, and the id and other common columns come from
 * CSDynamicBaseEntity.
 */
package cz.talberia.colman.model.batchprocessing;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_BATCH_EXECUTION_LOG")
public class CSBatchExecutionLog extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "JOB_NAME", length = 4000)
    private String jobName;

    @Column(name = "ERROR_DESCRIPTION", length = 4000)
    private String errorDescription;

    /**
     * Precision 38 with scale 10 leaves 28 digits before the decimal point, so any whole count of
     * up to 28 digits fits.
     */
    @Column(name = "ITEM_COUNT", precision = 38, scale = 10)
    private BigDecimal itemCount;

    /**
     * Free text of up to 4000 characters; the mapping does not restrict it to a fixed set of
     * values.
     */
    @Column(name = "STATUS", length = 4000)
    private String status;

    /** Null while the job runs (CSBatchExecutionLogManagerBean.findRunningBatchExecution). */
    @Column(name = "FINISHED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date finished;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public BigDecimal getItemCount() {
        return itemCount;
    }

    public void setItemCount(BigDecimal itemCount) {
        this.itemCount = itemCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }
}
