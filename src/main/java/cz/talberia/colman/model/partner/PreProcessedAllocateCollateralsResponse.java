/*
 * A persisted row in CMS_PREPROC_ALLOC_RESPONSE that keeps one allocate-collaterals response for a
 * partner as large text, linked to the partner by a lazy foreign key.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An allocate-collaterals response prepared ahead for a partner. */
@Entity
@Table(name = "CMS_PREPROC_ALLOC_RESPONSE")
public class PreProcessedAllocateCollateralsResponse extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Lob
    @Column(name = "RESPONSE")
    private String response;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
