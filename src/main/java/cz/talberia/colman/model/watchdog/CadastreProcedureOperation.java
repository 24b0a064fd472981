/*
 * Stores one operation of a cadastre procedure in its own table CMS_CADASTRE_PROCEDURE_OPERATION,
 * with its function, operation, end date and change description. No association to a procedure or
 * to any other entity is mapped here.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** An operation of a cadastre procedure. */
@Entity
@Table(name = "CMS_CADASTRE_PROCEDURE_OPERATION")
public class CadastreProcedureOperation extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CHANGE_DESCRIPTION")
    private String changeDescription;

    /**
     * TIMESTAMP keeps the time of day, and getEndDate returns the stored mutable Date itself.
     */
    @Column(name = "END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Column(name = "PROCEDURE_FUNCTION")
    private String procedureFunction;

    @Column(name = "PROCEDURE_OPERATION")
    private String procedureOperation;

    public void setChangeDescription(String changeDescription) {
        this.changeDescription = changeDescription;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getProcedureFunction() {
        return procedureFunction;
    }

    public String getProcedureOperation() {
        return procedureOperation;
    }
}
