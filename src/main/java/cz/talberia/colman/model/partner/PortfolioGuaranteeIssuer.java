package cz.talberia.colman.model.partner;

import javax.persistence.*;

@Entity
@DiscriminatorValue("PORTFOLIO_GUARANTEE_ISSUER")
public class PortfolioGuaranteeIssuer extends PartnerRole {

    private static final long serialVersionUID = 1L;
}
