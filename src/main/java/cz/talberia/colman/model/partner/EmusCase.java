/*
 * Stores cases tied to a partner, each with a description, status, case number and integration id,
 * all as free text up to 4000 characters. The partner link is many-to-one and lazy, so a partner
 * may have several cases and is loaded only on first access.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_EMUS_CASE")
public class EmusCase extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * Plain text, with no enum or check here, so any status string a caller sets is stored as is.
     */
    @Column(name = "STATUS", length = 4000)
    private String status;

    @Column(name = "CASE_NUMBER", length = 4000)
    private String caseNumber;

    /**
     * Kept next to caseNumber; neither is declared unique here.
     */
    @Column(name = "INTEGRATION_ID", length = 4000)
    private String integrationId;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }
}
