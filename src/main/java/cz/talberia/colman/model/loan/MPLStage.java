/*
 * JPA entity for CMS_MPL_STAGE, marked with StageCommon. It has the same two text fields as
 * LoansAndGuaranteesStage but lives in its own table.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.StageCommon;
import javax.persistence.*;

@Entity
@Table(name = "CMS_MPL_STAGE")
public class MPLStage extends CSDynamicBaseEntity implements StageCommon {

    private static final long serialVersionUID = 1L;

    /**
     * Free text up to 4000 characters, possibly null. Neither value is validated or tied to the
     * other here.
     */
    @Column(name = "COLL_BANK_ACC", length = 4000)
    private String collBankAcc;

    @Column(name = "COLL_BANK_CURR", length = 4000)
    private String collBankCurr;

    public String getCollBankAcc() {
        return collBankAcc;
    }

    public void setCollBankAcc(String collBankAcc) {
        this.collBankAcc = collBankAcc;
    }

    public String getCollBankCurr() {
        return collBankCurr;
    }

    public void setCollBankCurr(String collBankCurr) {
        this.collBankCurr = collBankCurr;
    }
}
