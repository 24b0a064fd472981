/*
 * A partner role under the PORTFOLIO_GUARANTEE_ISSUER discriminator that links the partner to one
 * PortfolioGurantee through a lazy foreign key. PartnerRole.isSameRole treats two issuers as the
 * same role only when their guarantee ids match.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import javax.persistence.*;

@Entity
@DiscriminatorValue("PORTFOLIO_GUARANTEE_ISSUER")
public class PortfolioGuaranteeIssuer extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PORTFOLIO_GUARANTEE_ISSUER_PORTFOLIO_GUARANTEE_ID")
    private PortfolioGurantee portfolioGuarantee;

    public PortfolioGurantee getPortfolioGuarantee() {
        return portfolioGuarantee;
    }

    public void setPortfolioGuarantee(PortfolioGurantee portfolioGuarantee) {
        this.portfolioGuarantee = portfolioGuarantee;
    }
}
