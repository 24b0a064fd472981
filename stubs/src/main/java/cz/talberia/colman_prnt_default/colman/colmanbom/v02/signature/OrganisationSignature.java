package cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Address;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.LegalOrgRegistryRecord;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganisationSignature", propOrder = {"lcdNote", "legalForm", "legalOrgRegistryRecord", "name", "permanentAddress", "registrationDate", "registrationNumber", "representative"})
public class OrganisationSignature {

    @XmlElement(name = "lcdNote")
    protected String lcdNote;
    @XmlElement(name = "legalForm")
    protected String legalForm;
    @XmlElement(name = "legalOrgRegistryRecord")
    protected LegalOrgRegistryRecord legalOrgRegistryRecord;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "permanentAddress")
    protected Address permanentAddress;
    @XmlElement(name = "registrationDate")
    protected XMLGregorianCalendar registrationDate;
    @XmlElement(name = "registrationNumber")
    protected String registrationNumber;
    @XmlElement(name = "representative")
    protected List<OrganisationRepesentative> representative;

    public String getLcdNote() {
        return lcdNote;
    }

    public void setLcdNote(String value) {
        this.lcdNote = value;
    }

    public String getLegalForm() {
        return legalForm;
    }

    public void setLegalForm(String value) {
        this.legalForm = value;
    }

    public LegalOrgRegistryRecord getLegalOrgRegistryRecord() {
        return legalOrgRegistryRecord;
    }

    public void setLegalOrgRegistryRecord(LegalOrgRegistryRecord value) {
        this.legalOrgRegistryRecord = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Address getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(Address value) {
        this.permanentAddress = value;
    }

    public XMLGregorianCalendar getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(XMLGregorianCalendar value) {
        this.registrationDate = value;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }

    public List<OrganisationRepesentative> getRepresentative() {
        if (representative == null) {
            representative = new ArrayList<>();
        }
        return this.representative;
    }
}
