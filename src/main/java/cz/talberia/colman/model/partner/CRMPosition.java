/*
 * Holds one CRM position under a client servicing record, with its org unit, identifiers, a
 * primary flag and the employees in it. It sits in the middle of a chain: each ClientServicing
 * owns positions through CRMPosition.clientServicing, and each position owns employees through
 * CSEmployee.position.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_CRM_POSITION")
public class CRMPosition extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT_SERVICING_ID")
    private ClientServicing clientServicing;

    @Column(name = "ORG_UNIT_ID", length = 4000)
    private String orgUnitId;

    /**
     * Nullable wrapper, so a position may be primary, not primary, or unknown when the column is
     * null.
     */
    @Column(name = "PRIMARY_POSITION")
    private Boolean primary;

    /**
     * CSEmployee.position owns this link, so adding an employee to this set alone writes no
     * foreign key. Persisting, merging or removing a position cascades to the employees in this
     * set.
     */
    @OneToMany(mappedBy = "position", cascade = CascadeType.ALL)
    private Set<CSEmployee> employees = new HashSet<>();

    @Column(name = "POSITION_ID", length = 4000)
    private String positionId;

    @Column(name = "POSITION_NAME", length = 4000)
    private String positionName;

    public ClientServicing getClientServicing() {
        return clientServicing;
    }

    public void setClientServicing(ClientServicing clientServicing) {
        this.clientServicing = clientServicing;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public Boolean getPrimary() {
        return primary;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    public Set<CSEmployee> getEmployees() {
        return employees;
    }

    public void setEmployees(Set<CSEmployee> employees) {
        this.employees = employees;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }
}
