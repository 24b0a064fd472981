package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Contacts", propOrder = {"postallAddresses", "primaryEmail", "primaryPhone"})
public class Contacts {

    @XmlElement(name = "postallAddresses")
    protected PostallAddresses postallAddresses;
    @XmlElement(name = "primaryEmail")
    protected Email primaryEmail;
    @XmlElement(name = "primaryPhone")
    protected PhoneNumber primaryPhone;

    public PostallAddresses getPostallAddresses() {
        return postallAddresses;
    }

    public void setPostallAddresses(PostallAddresses value) {
        this.postallAddresses = value;
    }

    public Email getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(Email value) {
        this.primaryEmail = value;
    }

    public PhoneNumber getPrimaryPhone() {
        return primaryPhone;
    }

    public void setPrimaryPhone(PhoneNumber value) {
        this.primaryPhone = value;
    }
}
