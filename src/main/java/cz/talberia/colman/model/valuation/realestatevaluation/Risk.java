package cz.talberia.colman.model.valuation.realestatevaluation;

import javax.persistence.*;

@Entity
public class Risk extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String realEstateRisk;

    @ManyToOne(fetch = FetchType.LAZY)
    private SpzResult spzResult;

    @ManyToOne(fetch = FetchType.LAZY)
    private Supervision supervision;

    public String getRealEstateRisk() {
        return realEstateRisk;
    }

    public void setRealEstateRisk(String realEstateRisk) {
        this.realEstateRisk = realEstateRisk;
    }

    public SpzResult getSpzResult() {
        return spzResult;
    }

    public void setSpzResult(SpzResult spzResult) {
        this.spzResult = spzResult;
    }

    public Supervision getSupervision() {
        return supervision;
    }

    public void setSupervision(Supervision supervision) {
        this.supervision = supervision;
    }
}
