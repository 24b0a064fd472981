/*
 * Keeps a partner's actual and worst classification as two free-text values, one row per
 * classification record. The partner link is many-to-one, so nothing here limits a partner to one
 * row. No method compares the actual value with the worst.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_CNB_CLIENT_CLASSIF")
public class CnbClientClassification extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The partner is loaded on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "CNB_ACTUAL_CLASSIFICATION", length = 4000)
    private String cnbActualClassification;

    @Column(name = "CNB_WORST_CLASSIFICATION", length = 4000)
    private String cnbWorstClassification;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getCnbActualClassification() {
        return cnbActualClassification;
    }

    public void setCnbActualClassification(String cnbActualClassification) {
        this.cnbActualClassification = cnbActualClassification;
    }

    public String getCnbWorstClassification() {
        return cnbWorstClassification;
    }

    public void setCnbWorstClassification(String cnbWorstClassification) {
        this.cnbWorstClassification = cnbWorstClassification;
    }
}
