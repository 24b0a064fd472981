/*
 * A plain result row for one client found by a search. It carries identification fields, name and
 * registry data, and a reference to a Partner subclass. PersonOverview extends it with personal
 * details. The class has no persistence mapping and no logic, and every field starts null until
 * whoever builds the result sets it.
 */
package cz.talberia.colman.model.partner;

/** One client found by a CRM search. */
public class PartnerSearch implements hu.appello.webdp.model.common.BusinessEntityHolder<String> {

    private static final long serialVersionUID = 1L;

    private String id;

    private String state;

    private String businessEntityDescriptorId;

    private String cluid;

    private String description;

    private String forename;

    private String surname;

    /**
     * This holds a Class object, not an instance. The bounded wildcard accepts Partner or any
     * subclass such as Person, and the compiler rejects any class outside that hierarchy.
     */
    private Class<? extends Partner> colmanTargetClass;

    /**
     * birthNumber, maidenName and registrationNumber are plain strings with no format check here.
     */
    private String birthNumber;

    private String maidenName;

    private String registrationNumber;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public Class<? extends Partner> getColmanTargetClass() {
        return colmanTargetClass;
    }

    public void setColmanTargetClass(Class<? extends Partner> colmanTargetClass) {
        this.colmanTargetClass = colmanTargetClass;
    }

    public String getBirthNumber() {
        return birthNumber;
    }

    public void setBirthNumber(String birthNumber) {
        this.birthNumber = birthNumber;
    }

    public String getMaidenName() {
        return maidenName;
    }

    public void setMaidenName(String maidenName) {
        this.maidenName = maidenName;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
}
