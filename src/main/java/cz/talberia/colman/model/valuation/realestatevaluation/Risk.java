/*
 * Persists one real-estate risk text, linked lazily to a SpzResult and to a Supervision through
 * separate keys.
 */
package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
public class Risk extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "REAL_ESTATE_RISK")
    private String realEstateRisk;

    /**
     * Owning side of SpzResult.risks (mappedBy "spzResult"). Only this field writes SPZ_RESULT_ID,
     * so adding a Risk to getRisks() alone stores no link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SPZ_RESULT_ID")
    private SpzResult spzResult;

    /**
     * Independent of the SpzResult link, so a risk can carry either link, both or neither.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUPERVISION_ID")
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
