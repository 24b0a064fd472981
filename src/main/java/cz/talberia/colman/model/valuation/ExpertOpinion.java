/*
 * Persists one expert's opinion on an Evaluation: the expert's id, plus a name in one of two
 * columns, one for contractual and one for non-contractual experts. Nothing here checks that only
 * one of the two names is filled.
 */
package cz.talberia.colman.model.valuation;

import hu.appello.webdp.model.common.BaseEntity;
import javax.persistence.*;

@Entity
public class ExpertOpinion extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CONTRACTUAL_EXPERT_NAME")
    private String contractualExpertName;

    @Column(name = "EXPERT_ID")
    private String expertId;

    @Column(name = "NON_CONTRACTUAL_EXPERT_NAME")
    private String nonContractualExpertName;

    /**
     * This is a lazy owning link on VALUATION_ID, so only setValuation writes the column.
     * getValuation may hand back an uninitialized proxy that needs an open persistence context on
     * first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VALUATION_ID")
    private Evaluation valuation;

    public String getContractualExpertName() {
        return contractualExpertName;
    }

    public void setContractualExpertName(String contractualExpertName) {
        this.contractualExpertName = contractualExpertName;
    }

    public String getExpertId() {
        return expertId;
    }

    public void setExpertId(String expertId) {
        this.expertId = expertId;
    }

    public String getNonContractualExpertName() {
        return nonContractualExpertName;
    }

    public void setNonContractualExpertName(String nonContractualExpertName) {
        this.nonContractualExpertName = nonContractualExpertName;
    }

    public Evaluation getValuation() {
        return valuation;
    }

    public void setValuation(Evaluation valuation) {
        this.valuation = valuation;
    }
}
