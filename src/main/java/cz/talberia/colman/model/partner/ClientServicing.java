/*
 * Links a partner to the org unit, servicing category and subsegment that service it, and to the
 * CRM positions involved. Persisting, merging or removing a servicing record cascades to its
 * positions. From each position it cascades on to that position's employees, since CRMPosition
 * cascades the same way.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Who in the bank services a client. */
@Entity
@Table(name = "CMS_CLIENT_SERVICING")
public class ClientServicing extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy many-to-one, so a partner may have several servicing rows, and the partner is loaded
     * only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "ORG_UNIT_ID", length = 4000)
    private String orgUnitId;

    @Column(name = "SERVICING_CATEGORY_MANUAL", length = 4000)
    private String servicingCategoryManual;

    /**
     * Inverse side owned by CRMPosition.clientServicing, so a position added to this set must also
     * get setClientServicing for its foreign key to be written.
     */
    @OneToMany(mappedBy = "clientServicing", cascade = CascadeType.ALL)
    private Set<CRMPosition> positions = new HashSet<>();

    @Column(name = "SERVICING_SUBSEGMENT", length = 4000)
    private String servicingSubsegment;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getServicingCategoryManual() {
        return servicingCategoryManual;
    }

    public void setServicingCategoryManual(String servicingCategoryManual) {
        this.servicingCategoryManual = servicingCategoryManual;
    }

    public Set<CRMPosition> getPositions() {
        return positions;
    }

    public void setPositions(Set<CRMPosition> positions) {
        this.positions = positions;
    }

    public String getServicingSubsegment() {
        return servicingSubsegment;
    }

    public void setServicingSubsegment(String servicingSubsegment) {
        this.servicingSubsegment = servicingSubsegment;
    }
}
