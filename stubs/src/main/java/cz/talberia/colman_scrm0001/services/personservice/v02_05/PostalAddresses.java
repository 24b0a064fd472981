package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PostalAddresses", propOrder = {"contact", "permanent"})
public class PostalAddresses {

    @XmlElement(name = "contact")
    protected PostalAddress contact;
    @XmlElement(name = "permanent")
    protected PostalAddress permanent;

    public PostalAddress getContact() {
        return contact;
    }

    public void setContact(PostalAddress value) {
        this.contact = value;
    }

    public PostalAddress getPermanent() {
        return permanent;
    }

    public void setPermanent(PostalAddress value) {
        this.permanent = value;
    }
}
