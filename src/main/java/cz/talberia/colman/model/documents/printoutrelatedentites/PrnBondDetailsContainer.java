package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_BOND_DETAILS_CONTAINER")
public class PrnBondDetailsContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACCOUNT_NUMBER")
    private String accountNumber;

    @Column(name = "EMITTER_CONSENT_REQUIRED")
    private Boolean emitterConsentRequired;

    @Column(name = "EVIDENCE")
    private String evidence;

    @Column(name = "INCLUDING_EARNING")
    private Boolean includingEarning;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Boolean getEmitterConsentRequired() {
        return emitterConsentRequired;
    }

    public void setEmitterConsentRequired(Boolean emitterConsentRequired) {
        this.emitterConsentRequired = emitterConsentRequired;
    }

    public String getEvidence() {
        return evidence;
    }

    public void setEvidence(String evidence) {
        this.evidence = evidence;
    }

    public Boolean getIncludingEarning() {
        return includingEarning;
    }

    public void setIncludingEarning(Boolean includingEarning) {
        this.includingEarning = includingEarning;
    }
}
