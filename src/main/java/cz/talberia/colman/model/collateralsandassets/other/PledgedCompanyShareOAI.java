/*
 * Maps a pledged share in a company as an other asset item. It holds the share's name, its part,
 * the capital with its currency, the authority approval text, and a link to the pledged company.
 * It inherits the short description from OtherAssetItem.
 */
package cz.talberia.colman.model.collateralsandassets.other;

import cz.talberia.colman.model.partner.PledgedCompany;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class PledgedCompanyShareOAI extends OtherAssetItem {

    private static final long serialVersionUID = 1L;

    @Column(name = "COMPANY_SHARE_AUTHORITY_APPROVAL")
    private String companyShareAuthorityApproval;

    /**
     * The capital is kept as text, not as a number, and its currency sits in a separate column.
     * Any arithmetic on it needs parsing first, and the two columns are set independently.
     */
    @Column(name = "COMPANY_SHARE_CAPITAL")
    private String companyShareCapital;

    @Column(name = "COMPANY_SHARE_CAPITAL_CURRENCY")
    private String companyShareCapitalCurrency;

    @Column(name = "COMPANY_SHARE_NAME")
    private String companyShareName;

    /**
     * The part is text as well, and the entity does not relate it to the capital.
     */
    @Column(name = "COMPANY_SHARE_PART")
    private String companySharePart;

    /**
     * Loaded lazily and not cascaded, so the pledged company must already be persisted before this
     * item is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PLEDGED_COMPANY_ID")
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
