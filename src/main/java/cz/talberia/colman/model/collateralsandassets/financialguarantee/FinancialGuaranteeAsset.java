/*
 * Maps a financial guarantee as a collateral asset, adding the date it is called up, a lazy link
 * to its issuer and a lazy link to a PortfolioGurantee. Envers audits its columns and records the
 * two references without auditing their targets.
 */
package cz.talberia.colman.model.collateralsandassets.financialguarantee;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class FinancialGuaranteeAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CALL_UP_DATE")
    private Date callUpDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ISSUERS_ID")
    private FinancialGuaranteeIssuer issuers;

    /**
     * Both references load lazily and have no cascade, so the issuer and portfolio record must
     * already exist when the asset is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PORTFOLIO_GUARANTEE_ID")
    private PortfolioGurantee portfolioGuarantee;

    public Date getCallUpDate() {
        return callUpDate;
    }

    public void setCallUpDate(Date callUpDate) {
        this.callUpDate = callUpDate;
    }

    public FinancialGuaranteeIssuer getIssuers() {
        return issuers;
    }

    public void setIssuers(FinancialGuaranteeIssuer issuers) {
        this.issuers = issuers;
    }

    public PortfolioGurantee getPortfolioGuarantee() {
        return portfolioGuarantee;
    }

    public void setPortfolioGuarantee(PortfolioGurantee portfolioGuarantee) {
        this.portfolioGuarantee = portfolioGuarantee;
    }

    /**
     * Static, passing this class to the shared descriptor lookup so no instance is needed.
     */
    public static String getDescriptorId() {
        return CSCollateralModuleConstant.getDescriptorId(FinancialGuaranteeAsset.class);
    }
}
