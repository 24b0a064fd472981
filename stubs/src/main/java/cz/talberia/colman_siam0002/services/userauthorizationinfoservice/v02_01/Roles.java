package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Roles", propOrder = {"role"})
public class Roles {

    @XmlElement(name = "role")
    protected List<AssignedRole> role;

    public List<AssignedRole> getRole() {
        if (role == null) {
            role = new ArrayList<>();
        }
        return this.role;
    }
}
