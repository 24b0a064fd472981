/*
 * Carries one row of a report as plain fields with no persistence mapping: an audited entity with
 * its id and description, and a partner role with the partner's role text, identifier and
 * description. Every getter returns exactly what its setter stored, with no checks or conversion,
 * and a new instance has every field null.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.partner.PartnerRole;
import hu.appello.webdp.model.common.AuditedEntity;

/** One row of the partner warning-signals report: an entity and a partner role on it. */
public class GenPartnerWarnSignalsRepDTO implements hu.appello.webdp.model.common.BusinessEntityHolder<String> {

    private static final long serialVersionUID = 1L;

    private String id;

    private String state;

    private String businessEntityDescriptorId;

    /**
     * auditedEntity and the entityId and entityDesc strings are set independently; nothing here
     * derives one from another, so they agree only if the code filling the row sets them together.
     */
    private AuditedEntity auditedEntity;

    private String entityId;

    private String entityDesc;

    /**
     * The same holds for partnerRoleEntity and the partnerRole string: the caller must set both,
     * and changing one leaves the other as it was.
     */
    private PartnerRole partnerRoleEntity;

    private String partnerRole;

    /**
     * cluid and partnerDesc are stored exactly as given, including null.
     */
    private String cluid;

    private String partnerDesc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public AuditedEntity getAuditedEntity() {
        return auditedEntity;
    }

    public void setAuditedEntity(AuditedEntity auditedEntity) {
        this.auditedEntity = auditedEntity;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public PartnerRole getPartnerRoleEntity() {
        return partnerRoleEntity;
    }

    public void setPartnerRoleEntity(PartnerRole partnerRoleEntity) {
        this.partnerRoleEntity = partnerRoleEntity;
    }

    public String getPartnerRole() {
        return partnerRole;
    }

    public void setPartnerRole(String partnerRole) {
        this.partnerRole = partnerRole;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getPartnerDesc() {
        return partnerDesc;
    }

    public void setPartnerDesc(String partnerDesc) {
        this.partnerDesc = partnerDesc;
    }
}
