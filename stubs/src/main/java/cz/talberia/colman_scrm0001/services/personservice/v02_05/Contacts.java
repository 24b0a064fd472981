package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Contacts", propOrder = {"emails", "phoneNumbers", "postalAddresses"})
public class Contacts {

    @XmlElement(name = "emails")
    protected Emails emails;
    @XmlElement(name = "phoneNumbers")
    protected PhoneNumbers phoneNumbers;
    @XmlElement(name = "postalAddresses")
    protected PostalAddresses postalAddresses;

    public Emails getEmails() {
        return emails;
    }

    public void setEmails(Emails value) {
        this.emails = value;
    }

    public PhoneNumbers getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(PhoneNumbers value) {
        this.phoneNumbers = value;
    }

    public PostalAddresses getPostalAddresses() {
        return postalAddresses;
    }

    public void setPostalAddresses(PostalAddresses value) {
        this.postalAddresses = value;
    }
}
