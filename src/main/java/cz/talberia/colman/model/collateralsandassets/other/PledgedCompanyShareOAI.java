package cz.talberia.colman.model.collateralsandassets.other;

import cz.talberia.colman.model.partner.PledgedCompany;
import javax.persistence.*;

@Entity
public class PledgedCompanyShareOAI extends cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem {

    private static final long serialVersionUID = 1L;

    private String companyShareAuthorityApproval;

    private String companyShareCapital;

    private String companyShareCapitalCurrency;

    private String companyShareName;

    private String companySharePart;

    @ManyToOne(fetch = FetchType.LAZY)
    private PledgedCompany pledgedCompany;

    public String getCompanyShareAuthorityApproval() {
        return companyShareAuthorityApproval;
    }

    public void setCompanyShareAuthorityApproval(String companyShareAuthorityApproval) {
        this.companyShareAuthorityApproval = companyShareAuthorityApproval;
    }

    public String getCompanyShareCapital() {
        return companyShareCapital;
    }

    public void setCompanyShareCapital(String companyShareCapital) {
        this.companyShareCapital = companyShareCapital;
    }

    public String getCompanyShareCapitalCurrency() {
        return companyShareCapitalCurrency;
    }

    public void setCompanyShareCapitalCurrency(String companyShareCapitalCurrency) {
        this.companyShareCapitalCurrency = companyShareCapitalCurrency;
    }

    public String getCompanyShareName() {
        return companyShareName;
    }

    public void setCompanyShareName(String companyShareName) {
        this.companyShareName = companyShareName;
    }

    public String getCompanySharePart() {
        return companySharePart;
    }

    public void setCompanySharePart(String companySharePart) {
        this.companySharePart = companySharePart;
    }

    public PledgedCompany getPledgedCompany() {
        return pledgedCompany;
    }

    public void setPledgedCompany(PledgedCompany pledgedCompany) {
        this.pledgedCompany = pledgedCompany;
    }
}
