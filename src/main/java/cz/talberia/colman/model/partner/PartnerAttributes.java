/*
 * A plain value holder for the partner attributes that authorization rules read, with no
 * persistence mapping and no validation, so every field starts null until a setter fills it. It
 * carries three identification fields (id, state, businessEntityDescriptorId) and six attribute
 * fields. isEquals compares only the six attribute fields, so two instances with different ids but
 * the same six values compare as equal.
 */
package cz.talberia.colman.model.partner;

import java.util.Objects;

/** The partner attributes the authorization rules look at. */
public class PartnerAttributes implements hu.appello.webdp.model.common.BusinessEntityHolder<String> {

    private static final long serialVersionUID = 1L;

    /**
     * id, state and businessEntityDescriptorId take no part in isEquals.
     */
    private String id;

    private String state;

    private String businessEntityDescriptorId;

    private String cluid;

    private String partyType;

    private String clientCategory;

    private String servicingCategoryManual;

    private String orgUnitId;

    private String essoGestorUserName;

    /** True when every attribute equals the other's. */
    public boolean isEquals(PartnerAttributes other) {
        // Each field goes through Objects.equals, so two nulls match and a null against a value
        // does not. Example: cluid "A" against "A" and orgUnitId null against null let the chain
        // go on, while partyType null against "X" ends it with false. The chain stops at the first
        // difference, and a null other gives false before any field is read.
        return other != null
                && Objects.equals(cluid, other.cluid)
                && Objects.equals(partyType, other.partyType)
                && Objects.equals(clientCategory, other.clientCategory)
                && Objects.equals(servicingCategoryManual, other.servicingCategoryManual)
                && Objects.equals(orgUnitId, other.orgUnitId)
                && Objects.equals(essoGestorUserName, other.essoGestorUserName);
    }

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

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public String getClientCategory() {
        return clientCategory;
    }

    public void setClientCategory(String clientCategory) {
        this.clientCategory = clientCategory;
    }

    public String getServicingCategoryManual() {
        return servicingCategoryManual;
    }

    public void setServicingCategoryManual(String servicingCategoryManual) {
        this.servicingCategoryManual = servicingCategoryManual;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getEssoGestorUserName() {
        return essoGestorUserName;
    }

    public void setEssoGestorUserName(String essoGestorUserName) {
        this.essoGestorUserName = essoGestorUserName;
    }
}
