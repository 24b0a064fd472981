package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Emails", propOrder = {"primary", "secondary"})
public class Emails {

    @XmlElement(name = "primary")
    protected Email primary;
    @XmlElement(name = "secondary")
    protected Email secondary;

    public Email getPrimary() {
        return primary;
    }

    public void setPrimary(Email value) {
        this.primary = value;
    }

    public Email getSecondary() {
        return secondary;
    }

    public void setSecondary(Email value) {
        this.secondary = value;
    }
}
