/*
 * Persists a non-contractual expert as a row linked to one RealEstateEvaluation, and declares no
 * other column of its own.
 */
package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import hu.appello.webdp.model.common.BaseEntity;
import javax.persistence.*;

@Entity
public class NonContractualExpert extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * This key and the NON_CONTRACTUAL_EXPERT_ID key of RealEstateEvaluation are two separate
     * owning links, so setting one never sets the other.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NON_CONTRACTUAL_EXPERT_EVALUATION_ID")
    private RealEstateEvaluation nonContractualExpertEvaluation;

    public RealEstateEvaluation getNonContractualExpertEvaluation() {
        return nonContractualExpertEvaluation;
    }

    public void setNonContractualExpertEvaluation(RealEstateEvaluation nonContractualExpertEvaluation) {
        this.nonContractualExpertEvaluation = nonContractualExpertEvaluation;
    }
}
