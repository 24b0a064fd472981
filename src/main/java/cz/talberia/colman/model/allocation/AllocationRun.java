/*
 * Persists one allocation execution: the cluster and model it belongs to, when it ran, how it was
 * called, its run type and scope, and a large text log. Both references load lazily, and only the
 * model reference asks the database to cascade deletes.
 */
package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.modeling.ModelingEntity;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** One run of the allocation. */
@Entity
@Table(name = "CMS_ALLOCATION_RUN")
public class AllocationRun extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * No delete cascade is declared here, unlike modelingEntity, so deleting a cluster does
     * nothing to its runs through this mapping.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_CLUSTER_ID")
    private AllocationCluster allocationCluster;

    // The heuristic appends its whole log of selections.
    @Lob
    @Column(name = "ALLOCATION_RUN_LOG")
    private String allocationRunLog;

    /**
     * Plain text with no enum mapping, so any string the caller passes is stored as given; runType
     * and scope work the same way.
     */
    @Column(name = "CALL_MODE")
    private String callMode;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Column(name = "DATE_OF_RUN")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfRun;

    // A model's runs go with it when the model is deleted, as its results do.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODELING_ENTITY_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ModelingEntity modelingEntity;

    @Column(name = "RUN_TYPE")
    private String runType;

    @Column(name = "SCOPE")
    private String scope;

    /**
     * No-argument constructor that JPA needs in order to build loaded rows.
     */
    public AllocationRun() {
    }

    /**
     * scope has no setter, so outside JPA loading this constructor is the only place code can set
     * it.
     */
    public AllocationRun(String scope) {
        this.scope = scope;
    }

    public void setAllocationCluster(AllocationCluster allocationCluster) {
        this.allocationCluster = allocationCluster;
    }

    public String getAllocationRunLog() {
        return allocationRunLog;
    }

    public void setAllocationRunLog(String allocationRunLog) {
        this.allocationRunLog = allocationRunLog;
    }

    public void setCallMode(String callMode) {
        this.callMode = callMode;
    }

    public void setDateOfRun(Date dateOfRun) {
        this.dateOfRun = dateOfRun;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    public String getScope() {
        return scope;
    }
}
