package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Company", propOrder = {"company", "companyShares"})
public class Company {

    @XmlElement(name = "company")
    protected Partner company;
    @XmlElement(name = "companyShares")
    protected CompanyShares companyShares;

    public Partner getCompany() {
        return company;
    }

    public void setCompany(Partner value) {
        this.company = value;
    }

    public CompanyShares getCompanyShares() {
        return companyShares;
    }

    public void setCompanyShares(CompanyShares value) {
        this.companyShares = value;
    }
}
