package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartnerReferred", propOrder = {"order", "roleType"})
public class PartnerReferred {

    @XmlElement(name = "order")
    protected Integer order;
    @XmlElement(name = "roleType")
    protected String roleType;

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer value) {
        this.order = value;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String value) {
        this.roleType = value;
    }
}
