package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = {"employeeNumber", "employeeStatus", "personalData", "primaryOrgUnit", "userDomain", "username", "workingPosition"})
public class User {

    @XmlElement(name = "employeeNumber")
    protected String employeeNumber;
    @XmlElement(name = "employeeStatus")
    protected String employeeStatus;
    @XmlElement(name = "personalData")
    protected Person personalData;
    @XmlElement(name = "primaryOrgUnit")
    protected PrimaryOrgUnit primaryOrgUnit;
    @XmlElement(name = "userDomain")
    protected String userDomain;
    @XmlElement(name = "username")
    protected String username;
    @XmlElement(name = "workingPosition")
    protected String workingPosition;

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String value) {
        this.employeeNumber = value;
    }

    public String getEmployeeStatus() {
        return employeeStatus;
    }

    public void setEmployeeStatus(String value) {
        this.employeeStatus = value;
    }

    public Person getPersonalData() {
        return personalData;
    }

    public void setPersonalData(Person value) {
        this.personalData = value;
    }

    public PrimaryOrgUnit getPrimaryOrgUnit() {
        return primaryOrgUnit;
    }

    public void setPrimaryOrgUnit(PrimaryOrgUnit value) {
        this.primaryOrgUnit = value;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String value) {
        this.userDomain = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getWorkingPosition() {
        return workingPosition;
    }

    public void setWorkingPosition(String value) {
        this.workingPosition = value;
    }
}
