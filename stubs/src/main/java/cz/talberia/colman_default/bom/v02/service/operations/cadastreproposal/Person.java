package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person", propOrder = {"additionalDegree", "birthDate", "contact", "contactToInform", "dataBoxId", "degree", "deliveryAddress", "forename", "partyId", "partyRoles", "personalId", "residenceAddress", "surname"})
public class Person extends AbstractParty {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "birthDate")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "contact")
    protected ContactParty contact;
    @XmlElement(name = "contactToInform")
    protected ContactParty contactToInform;
    @XmlElement(name = "dataBoxId")
    protected String dataBoxId;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "deliveryAddress")
    protected AddressInCR deliveryAddress;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "partyId")
    protected PartyId partyId;
    @XmlElement(name = "partyRoles")
    protected PartyRoles partyRoles;
    @XmlElement(name = "personalId")
    protected PersonalIdChoice personalId;
    @XmlElement(name = "residenceAddress")
    protected PostalAddressChoice residenceAddress;
    @XmlElement(name = "surname")
    protected String surname;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String value) {
        this.additionalDegree = value;
    }

    public XMLGregorianCalendar getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(XMLGregorianCalendar value) {
        this.birthDate = value;
    }

    public ContactParty getContact() {
        return contact;
    }

    public void setContact(ContactParty value) {
        this.contact = value;
    }

    public ContactParty getContactToInform() {
        return contactToInform;
    }

    public void setContactToInform(ContactParty value) {
        this.contactToInform = value;
    }

    public String getDataBoxId() {
        return dataBoxId;
    }

    public void setDataBoxId(String value) {
        this.dataBoxId = value;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String value) {
        this.degree = value;
    }

    public AddressInCR getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(AddressInCR value) {
        this.deliveryAddress = value;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String value) {
        this.forename = value;
    }

    public PartyId getPartyId() {
        return partyId;
    }

    public void setPartyId(PartyId value) {
        this.partyId = value;
    }

    public PartyRoles getPartyRoles() {
        return partyRoles;
    }

    public void setPartyRoles(PartyRoles value) {
        this.partyRoles = value;
    }

    public PersonalIdChoice getPersonalId() {
        return personalId;
    }

    public void setPersonalId(PersonalIdChoice value) {
        this.personalId = value;
    }

    public PostalAddressChoice getResidenceAddress() {
        return residenceAddress;
    }

    public void setResidenceAddress(PostalAddressChoice value) {
        this.residenceAddress = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
