/*
 * Stores one employee assigned to a CRM position, with username, first and last name, employee
 * number and a primary flag. The position field is the owning side of CRMPosition.employees, so
 * changing it is what moves an employee between positions in the database.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_CS_EMPLOYEE")
public class CSEmployee extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy: the position is loaded on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "POSITION_ID")
    private CRMPosition position;

    @Column(name = "USERNAME", length = 4000)
    private String username;

    @Column(name = "FIRSTNAME", length = 4000)
    private String firstname;

    @Column(name = "LASTNAME", length = 4000)
    private String lastname;

    /**
     * Boolean wrapper, so a null column stays null rather than false; callers that unbox it must
     * check for null first.
     */
    @Column(name = "PRIMARY_EMPLOYEE")
    private Boolean primary;

    @Column(name = "EMPLOYEE_NUMBER", length = 4000)
    private String employeeNumber;

    public CRMPosition getPosition() {
        return position;
    }

    public void setPosition(CRMPosition position) {
        this.position = position;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public Boolean getPrimary() {
        return primary;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }
}
