package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsurancePledgeContract", propOrder = {"prnCurrentContractAgreementNumber", "prnCurrentContractName", "prnCurrentContractSignatureDate"})
public class InsurancePledgeContract {

    @XmlElement(name = "prnCurrentContractAgreementNumber")
    protected String prnCurrentContractAgreementNumber;
    @XmlElement(name = "prnCurrentContractName")
    protected String prnCurrentContractName;
    @XmlElement(name = "prnCurrentContractSignatureDate")
    protected XMLGregorianCalendar prnCurrentContractSignatureDate;

    public String getPrnCurrentContractAgreementNumber() {
        return prnCurrentContractAgreementNumber;
    }

    public void setPrnCurrentContractAgreementNumber(String value) {
        this.prnCurrentContractAgreementNumber = value;
    }

    public String getPrnCurrentContractName() {
        return prnCurrentContractName;
    }

    public void setPrnCurrentContractName(String value) {
        this.prnCurrentContractName = value;
    }

    public XMLGregorianCalendar getPrnCurrentContractSignatureDate() {
        return prnCurrentContractSignatureDate;
    }

    public void setPrnCurrentContractSignatureDate(XMLGregorianCalendar value) {
        this.prnCurrentContractSignatureDate = value;
    }
}
