package cz.talberia.colman.model.valuation;

import javax.persistence.*;

@Entity
public class ExpertOpinion extends hu.appello.webdp.model.common.BaseEntity {

    private static final long serialVersionUID = 1L;

    private String contractualExpertName;

    private String expertId;

    private String nonContractualExpertName;

    @ManyToOne(fetch = FetchType.LAZY)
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
