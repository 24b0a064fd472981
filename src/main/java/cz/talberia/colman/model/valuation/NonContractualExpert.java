package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import javax.persistence.*;

@Entity
public class NonContractualExpert extends hu.appello.webdp.model.common.BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstateEvaluation nonContractualExpertEvaluation;

    public RealEstateEvaluation getNonContractualExpertEvaluation() {
        return nonContractualExpertEvaluation;
    }

    public void setNonContractualExpertEvaluation(RealEstateEvaluation nonContractualExpertEvaluation) {
        this.nonContractualExpertEvaluation = nonContractualExpertEvaluation;
    }
}
