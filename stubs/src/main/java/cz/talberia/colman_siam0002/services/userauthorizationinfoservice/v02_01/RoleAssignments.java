package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleAssignments", propOrder = {"roleAssignment"})
public class RoleAssignments {

    @XmlElement(name = "roleAssignment")
    protected List<UserRoleAssignment> roleAssignment;

    public List<UserRoleAssignment> getRoleAssignment() {
        if (roleAssignment == null) {
            roleAssignment = new ArrayList<>();
        }
        return this.roleAssignment;
    }
}
