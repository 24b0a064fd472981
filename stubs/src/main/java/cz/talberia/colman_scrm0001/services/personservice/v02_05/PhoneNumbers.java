package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PhoneNumbers", propOrder = {"primary", "secondary"})
public class PhoneNumbers {

    @XmlElement(name = "primary")
    protected PhoneNumber primary;
    @XmlElement(name = "secondary")
    protected PhoneNumber secondary;

    public PhoneNumber getPrimary() {
        return primary;
    }

    public void setPrimary(PhoneNumber value) {
        this.primary = value;
    }

    public PhoneNumber getSecondary() {
        return secondary;
    }

    public void setSecondary(PhoneNumber value) {
        this.secondary = value;
    }
}
