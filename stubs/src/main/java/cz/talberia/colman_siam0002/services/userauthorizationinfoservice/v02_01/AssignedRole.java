package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssignedRole", propOrder = {"userRoleId"})
public class AssignedRole {

    @XmlElement(name = "userRoleId")
    protected String userRoleId;

    public String getUserRoleId() {
        return userRoleId;
    }

    public void setUserRoleId(String value) {
        this.userRoleId = value;
    }
}
