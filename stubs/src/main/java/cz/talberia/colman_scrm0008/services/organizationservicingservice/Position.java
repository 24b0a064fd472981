package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Position", propOrder = {"employees", "orgUnit", "positionId", "positionName", "primary"})
public class Position {

    @XmlElement(name = "employees")
    protected Employees employees;
    @XmlElement(name = "orgUnit")
    protected OrgUnit orgUnit;
    @XmlElement(name = "positionId")
    protected String positionId;
    @XmlElement(name = "positionName")
    protected String positionName;
    @XmlElement(name = "primary")
    protected Boolean primary;

    public Employees getEmployees() {
        return employees;
    }

    public void setEmployees(Employees value) {
        this.employees = value;
    }

    public OrgUnit getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(OrgUnit value) {
        this.orgUnit = value;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String value) {
        this.positionId = value;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String value) {
        this.positionName = value;
    }

    public Boolean isPrimary() {
        return primary;
    }

    public void setPrimary(Boolean value) {
        this.primary = value;
    }
}
