/*
 * Holds share-pledge printout values as one row of CMS_PRN_CORP_COMP_SHARE_PLEDGE_AGRM_CONTAINER,
 * with a lazily loaded Collateral link. Here the collateral can only be set, and the other values
 * can only be read.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import java.util.Date;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_CORP_COMP_SHARE_PLEDGE_AGRM_CONTAINER")
public class PrnCorpCompSharePledgeAgrmContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    /**
     * The ban and pledge flags are nullable Boolean wrappers; null is a third state beside true
     * and false.
     */
    @Column(name = "BAN_ALIENATION")
    private Boolean banAlienation;

    @Column(name = "BAN_PLEDGE")
    private Boolean banPledge;

    /**
     * Many containers may share one collateral. It is loaded on first access and needs an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @Column(name = "COMPANY_ORIGIN")
    private String companyOrigin;

    @Column(name = "OTHER_PLEDGE")
    private Boolean otherPledge;

    /**
     * TIMESTAMP keeps both the date and the time of day, so comparing two values compares down to
     * the time part.
     */
    @Column(name = "STATEMENT_DATA")
    @Temporal(TemporalType.TIMESTAMP)
    private Date statementData;

    public Boolean getBanAlienation() {
        return banAlienation;
    }

    public Boolean getBanPledge() {
        return banPledge;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public String getCompanyOrigin() {
        return companyOrigin;
    }

    public Boolean getOtherPledge() {
        return otherPledge;
    }

    public Date getStatementData() {
        return statementData;
    }
}
