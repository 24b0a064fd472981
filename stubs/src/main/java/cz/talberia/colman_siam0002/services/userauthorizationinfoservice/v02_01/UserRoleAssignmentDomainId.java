package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserRoleAssignmentDomainId", propOrder = {"domainId"})
public class UserRoleAssignmentDomainId {

    @XmlElement(name = "domainId")
    protected Integer domainId;

    public Integer getDomainId() {
        return domainId;
    }

    public void setDomainId(Integer value) {
        this.domainId = value;
    }
}
