package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompanyShare", propOrder = {"companyShareAuthorityApproval", "companyShareCapital", "companyShareCapitalCurrency", "companyShareName", "companySharePart", "pledgeShares"})
public class CompanyShare {

    @XmlElement(name = "companyShareAuthorityApproval")
    protected String companyShareAuthorityApproval;
    @XmlElement(name = "companyShareCapital")
    protected String companyShareCapital;
    @XmlElement(name = "companyShareCapitalCurrency")
    protected String companyShareCapitalCurrency;
    @XmlElement(name = "companyShareName")
    protected String companyShareName;
    @XmlElement(name = "companySharePart")
    protected String companySharePart;
    @XmlElement(name = "pledgeShares")
    protected PledgeShares pledgeShares;

    public String getCompanyShareAuthorityApproval() {
        return companyShareAuthorityApproval;
    }

    public void setCompanyShareAuthorityApproval(String value) {
        this.companyShareAuthorityApproval = value;
    }

    public String getCompanyShareCapital() {
        return companyShareCapital;
    }

    public void setCompanyShareCapital(String value) {
        this.companyShareCapital = value;
    }

    public String getCompanyShareCapitalCurrency() {
        return companyShareCapitalCurrency;
    }

    public void setCompanyShareCapitalCurrency(String value) {
        this.companyShareCapitalCurrency = value;
    }

    public String getCompanyShareName() {
        return companyShareName;
    }

    public void setCompanyShareName(String value) {
        this.companyShareName = value;
    }

    public String getCompanySharePart() {
        return companySharePart;
    }

    public void setCompanySharePart(String value) {
        this.companySharePart = value;
    }

    public PledgeShares getPledgeShares() {
        return pledgeShares;
    }

    public void setPledgeShares(PledgeShares value) {
        this.pledgeShares = value;
    }
}
