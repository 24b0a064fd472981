/*
 * Persists one staged tax residency row in CMS_TAX_RESIDENCY_STAGE and implements StageCommon.
 * Each row holds a client CLUID, the residency text, its end time and three separate insert,
 * update and delete flag columns, all set and read through plain accessors with no checks.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.StageCommon;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_TAX_RESIDENCY_STAGE")
public class TaxResidencyStage extends CSDynamicBaseEntity implements StageCommon {

    private static final long serialVersionUID = 1L;

    /**
     * Plain text, not a link to a partner entity, so a value with no matching client is still
     * stored.
     */
    @Column(name = "CLUID", length = 4000)
    private String cluid;

    @Column(name = "TAX_RESIDENCY", length = 4000)
    private String taxResidency;

    /**
     * TIMESTAMP keeps the time of day as well as the date; null leaves it unset.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TAX_RESIDENCY_UNTIL")
    private Date taxResidencyUntil;

    /**
     * Each of the three flags is its own nullable text column, so nothing in this class keeps them
     * exclusive or restricts their values.
     */
    @Column(name = "INSERT_FLAG", length = 4000)
    private String insertFlag;

    @Column(name = "UPDATE_FLAG", length = 4000)
    private String updateFlag;

    @Column(name = "DELETE_FLAG", length = 4000)
    private String deleteFlag;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getTaxResidency() {
        return taxResidency;
    }

    public void setTaxResidency(String taxResidency) {
        this.taxResidency = taxResidency;
    }

    public Date getTaxResidencyUntil() {
        return taxResidencyUntil;
    }

    public void setTaxResidencyUntil(Date taxResidencyUntil) {
        this.taxResidencyUntil = taxResidencyUntil;
    }

    public String getInsertFlag() {
        return insertFlag;
    }

    public void setInsertFlag(String insertFlag) {
        this.insertFlag = insertFlag;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(String deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
