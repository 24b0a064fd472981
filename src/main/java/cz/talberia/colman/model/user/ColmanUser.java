/*
 * Persists a module user in CMS_COLMAN_USER: identity, contact and organisational data as flat
 * text columns, plus two lists of organisational unit ids kept in their own collection tables. Two
 * fields are transient and hold values that live only in memory: the collateral role assignment
 * ids and the rule execution result. Neither is written, so both come back null or empty after a
 * reload. Everything else is plain getters and setters with no checks, so fields can be set and
 * read in any order.
 */
package cz.talberia.colman.model.user;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.*;

/** A user of the module as the sign-in service describes them, with the roles the role rule gave. */
@Entity
@Table(name = "CMS_COLMAN_USER")
public class ColmanUser extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Free text of up to 4000 characters, like the other string columns; the class checks neither
     * uniqueness nor format.
     */
    @Column(name = "USERNAME", length = 4000)
    private String username;

    @Column(name = "EMPLOYEE_NUMBER", length = 4000)
    private String employeeNumber;

    @Column(name = "EMAIL", length = 4000)
    private String email;

    @Column(name = "ORG_UNIT_ID", length = 4000)
    private String orgUnitId;

    @Column(name = "DELIVERY_PLACE", length = 4000)
    private String deliveryPlace;

    @Column(name = "BORROW_COMMENT", length = 4000)
    private String borrowComment;

    /**
     * TIMESTAMP keeps date and time; the class never sets it itself, so it stays null until a
     * caller does.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_UPDATE_DATE")
    private Date lastUpdateDate;

    /**
     * Stored as one row per string in its own table. The list starts empty, so a new user reads as
     * having no units rather than null. There is no index column, so a reload may return entries
     * in a different order, and duplicates are kept.
     */
    @ElementCollection
    @CollectionTable(name = "CMS_COLMAN_USER_SUB_ORDINATED_ORG_UNITS")
    private List<String> subOrdinatedOrgUnits = new ArrayList<>();

    /**
     * Same storage as the subordinated list but in a separate table, so the two lists are
     * independent and one unit can appear in both.
     */
    @ElementCollection
    @CollectionTable(name = "CMS_COLMAN_USER_SUPER_ORDINATED_ORG_UNITS")
    private List<String> superOrdinatedOrgUnits = new ArrayList<>();

    /**
     * Not persisted: it is null on every freshly loaded instance and must be set again before use.
     */
    @Transient
    private CSCollateralRoleAssignmentIds collateralRoleAssignmentIds;

    /**
     * Not persisted and starts as an empty list, so a loaded user has no results until a caller
     * fills it; passing null to the setter makes the getter return null.
     */
    @Transient
    private List<String> ruleExecutionResult = new ArrayList<>();

    @Column(name = "EMPLOYEE_STATUS", length = 4000)
    private String employeeStatus;

    @Column(name = "USER_DOMAIN", length = 4000)
    private String userDomain;

    @Column(name = "WORKING_POSITION", length = 4000)
    private String workingPosition;

    @Column(name = "ORGANIZATION_NAME", length = 4000)
    private String organizationName;

    @Column(name = "CITY", length = 4000)
    private String city;

    @Column(name = "STREET", length = 4000)
    private String street;

    @Column(name = "ZIP_CODE", length = 4000)
    private String zipCode;

    @Column(name = "DEGREE", length = 4000)
    private String degree;

    @Column(name = "ADDITIONAL_DEGREE", length = 4000)
    private String additionalDegree;

    @Column(name = "FORENAME", length = 4000)
    private String forename;

    @Column(name = "SURNAME", length = 4000)
    private String surname;

    @Column(name = "PHONE_NUMBER", length = 4000)
    private String phoneNumber;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getDeliveryPlace() {
        return deliveryPlace;
    }

    public void setDeliveryPlace(String deliveryPlace) {
        this.deliveryPlace = deliveryPlace;
    }

    public String getBorrowComment() {
        return borrowComment;
    }

    public void setBorrowComment(String borrowComment) {
        this.borrowComment = borrowComment;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public List<String> getSubOrdinatedOrgUnits() {
        return subOrdinatedOrgUnits;
    }

    /**
     * Replaces the whole collection, which Hibernate then treats as new and rewrites row by row on
     * flush, unlike adding to the list returned by the getter.
     */
    public void setSubOrdinatedOrgUnits(List<String> subOrdinatedOrgUnits) {
        this.subOrdinatedOrgUnits = subOrdinatedOrgUnits;
    }

    public List<String> getSuperOrdinatedOrgUnits() {
        return superOrdinatedOrgUnits;
    }

    /**
     * Same replacement behaviour as setSubOrdinatedOrgUnits.
     */
    public void setSuperOrdinatedOrgUnits(List<String> superOrdinatedOrgUnits) {
        this.superOrdinatedOrgUnits = superOrdinatedOrgUnits;
    }

    public CSCollateralRoleAssignmentIds getCollateralRoleAssignmentIds() {
        return collateralRoleAssignmentIds;
    }

    public void setCollateralRoleAssignmentIds(CSCollateralRoleAssignmentIds collateralRoleAssignmentIds) {
        this.collateralRoleAssignmentIds = collateralRoleAssignmentIds;
    }

    public List<String> getRuleExecutionResult() {
        return ruleExecutionResult;
    }

    public void setRuleExecutionResult(List<String> ruleExecutionResult) {
        this.ruleExecutionResult = ruleExecutionResult;
    }

    public String getEmployeeStatus() {
        return employeeStatus;
    }

    public void setEmployeeStatus(String employeeStatus) {
        this.employeeStatus = employeeStatus;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getWorkingPosition() {
        return workingPosition;
    }

    public void setWorkingPosition(String workingPosition) {
        this.workingPosition = workingPosition;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String additionalDegree) {
        this.additionalDegree = additionalDegree;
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
