/*
 * Maps a partner's part in a syndicated collateral: which collateral it belongs to, whether it is
 * the agent, and its percentage share.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import java.math.BigDecimal;
import javax.persistence.*;

/** A bank sharing a syndicated collateral (the agent keeps it for the others). */
@Entity
@DiscriminatorValue("SYNDICATION_PARTNER")
public class SyndicationPartner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Two separate links to Collateral, each with its own column; a row can fill either or both,
     * and the class does not keep them consistent with syndicationAgent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SYNDICATION_PARTNER_COLLATERAL_ID")
    private Collateral collateral;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SYNDICATION_PARTNER_AGENT_COLLATERAL_ID")
    private Collateral agentCollateral;

    /**
     * Primitive boolean, so a new role is not the agent until set, and the value can never be null
     * in memory.
     */
    @Column(name = "SYNDICATION_PARTNER_SYNDICATION_AGENT")
    private boolean syndicationAgent;

    /**
     * Precision 38 with scale 10 allows 28 digits before the point and 10 after, so 33.3333333333
     * fits exactly, while digits beyond the tenth decimal do not fit the column.
     */
    @Column(name = "SYNDICATION_PARTNER_SYNDICATION_PERCENTAGE", precision = 38, scale = 10)
    private BigDecimal syndicationPercentage;

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public Collateral getAgentCollateral() {
        return agentCollateral;
    }

    public void setAgentCollateral(Collateral agentCollateral) {
        this.agentCollateral = agentCollateral;
    }

    public boolean isSyndicationAgent() {
        return syndicationAgent;
    }

    public void setSyndicationAgent(boolean syndicationAgent) {
        this.syndicationAgent = syndicationAgent;
    }

    public BigDecimal getSyndicationPercentage() {
        return syndicationPercentage;
    }

    public void setSyndicationPercentage(BigDecimal syndicationPercentage) {
        this.syndicationPercentage = syndicationPercentage;
    }
}
