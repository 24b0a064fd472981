/*
 * Holds bond-related printout values as one row of CMS_PRN_BOND_DETAILS_CONTAINER, on top of what
 * AbstractCollateralContainer contributes. All four values are read-only through this class and
 * come from the stored row.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_BOND_DETAILS_CONTAINER")
public class PrnBondDetailsContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACCOUNT_NUMBER")
    private String accountNumber;

    /**
     * Boolean wrapper: NULL in the column reads as null, which is neither yes nor no, and must be
     * checked before unboxing.
     */
    @Column(name = "EMITTER_CONSENT_REQUIRED")
    private Boolean emitterConsentRequired;

    @Column(name = "EVIDENCE")
    private String evidence;

    @Column(name = "INCLUDING_EARNING")
    private Boolean includingEarning;

    public String getAccountNumber() {
        return accountNumber;
    }

    public Boolean getEmitterConsentRequired() {
        return emitterConsentRequired;
    }

    public String getEvidence() {
        return evidence;
    }

    public Boolean getIncludingEarning() {
        return includingEarning;
    }
}
