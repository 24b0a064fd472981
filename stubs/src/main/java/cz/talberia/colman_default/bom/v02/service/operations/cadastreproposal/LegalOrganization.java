package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalOrganization", propOrder = {"actingPerson", "companyAddress", "contact", "contactToInform", "dataBoxId", "deliveryAddress", "name", "partyId", "partyRoles", "regNumberNotAssigned", "registrationNumber"})
public class LegalOrganization extends AbstractParty {

    @XmlElement(name = "actingPerson")
    protected ActingPerson actingPerson;
    @XmlElement(name = "companyAddress")
    protected PostalAddressChoice companyAddress;
    @XmlElement(name = "contact")
    protected ContactParty contact;
    @XmlElement(name = "contactToInform")
    protected ContactParty contactToInform;
    @XmlElement(name = "dataBoxId")
    protected String dataBoxId;
    @XmlElement(name = "deliveryAddress")
    protected AddressInCR deliveryAddress;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "partyId")
    protected PartyId partyId;
    @XmlElement(name = "partyRoles")
    protected PartyRoles partyRoles;
    @XmlElement(name = "regNumberNotAssigned")
    protected String regNumberNotAssigned;
    @XmlElement(name = "registrationNumber")
    protected String registrationNumber;

    public ActingPerson getActingPerson() {
        return actingPerson;
    }

    public void setActingPerson(ActingPerson value) {
        this.actingPerson = value;
    }

    public PostalAddressChoice getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(PostalAddressChoice value) {
        this.companyAddress = value;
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

    public AddressInCR getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(AddressInCR value) {
        this.deliveryAddress = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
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

    public String getRegNumberNotAssigned() {
        return regNumberNotAssigned;
    }

    public void setRegNumberNotAssigned(String value) {
        this.regNumberNotAssigned = value;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }
}
