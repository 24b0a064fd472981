package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PostallAddresses", propOrder = {"contact", "permanent"})
public class PostallAddresses {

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
