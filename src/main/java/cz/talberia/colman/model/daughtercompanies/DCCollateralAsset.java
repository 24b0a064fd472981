/*
 * Maps a collateral asset tied to one daughter-company loan through DC_LOAN_ID; Envers audits it
 * and records the loan only by id.
 */
package cz.talberia.colman.model.daughtercompanies;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/** A collateral asset of a daughter company's loan. */
@Entity
@Table(name = "CMS_DC_COLLATERAL_ASSET")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class DCCollateralAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy: the loan is fetched on first access, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DC_LOAN_ID")
    private DCLoan dcLoan;

    public DCLoan getDcLoan() {
        return dcLoan;
    }

    public void setDcLoan(DCLoan dcLoan) {
        this.dcLoan = dcLoan;
    }
}
