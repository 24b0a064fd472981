package cz.talberia.colman.model.partner;

/** Overview of an organization client from the CRM. */
public class OrganizationOverview implements hu.appello.webdp.model.common.BusinessEntityHolder<String> {

    private static final long serialVersionUID = 1L;

    private String id;

    private String state;

    private String businessEntityDescriptorId;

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
}
