package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsuranceCompanies", propOrder = {"insuranceCompany"})
public class InsuranceCompanies {

    @XmlElement(name = "insuranceCompany")
    protected Partner insuranceCompany;

    public Partner getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(Partner value) {
        this.insuranceCompany = value;
    }
}
