package cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CurrentContract", propOrder = {"agreementName", "agreementNumber", "signatureDate"})
public class CurrentContract {

    @XmlElement(name = "agreementName")
    protected String agreementName;
    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "signatureDate")
    protected XMLGregorianCalendar signatureDate;

    public String getAgreementName() {
        return agreementName;
    }

    public void setAgreementName(String value) {
        this.agreementName = value;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public XMLGregorianCalendar getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(XMLGregorianCalendar value) {
        this.signatureDate = value;
    }
}
