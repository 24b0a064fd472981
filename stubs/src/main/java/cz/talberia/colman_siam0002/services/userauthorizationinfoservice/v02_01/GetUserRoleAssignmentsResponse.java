package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUserRoleAssignmentsResponse", propOrder = {"roleAssignments", "status"})
public class GetUserRoleAssignmentsResponse {

    @XmlElement(name = "roleAssignments")
    protected RoleAssignments roleAssignments;
    @XmlElement(name = "status")
    protected Status status;

    public RoleAssignments getRoleAssignments() {
        return roleAssignments;
    }

    public void setRoleAssignments(RoleAssignments value) {
        this.roleAssignments = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
