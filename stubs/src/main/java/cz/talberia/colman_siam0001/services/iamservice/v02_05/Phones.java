package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Phones", propOrder = {"mobile", "primary", "secondary"})
public class Phones {

    @XmlElement(name = "mobile")
    protected Mobile mobile;
    @XmlElement(name = "primary")
    protected Primary primary;
    @XmlElement(name = "secondary")
    protected Secondary secondary;

    public Mobile getMobile() {
        return mobile;
    }

    public void setMobile(Mobile value) {
        this.mobile = value;
    }

    public Primary getPrimary() {
        return primary;
    }

    public void setPrimary(Primary value) {
        this.primary = value;
    }

    public Secondary getSecondary() {
        return secondary;
    }

    public void setSecondary(Secondary value) {
        this.secondary = value;
    }
}
