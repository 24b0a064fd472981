/*
 * Holds two pledge-share flags and a collateral link as one row of
 * CMS_PRN_RE_ITEM_PLEDGE_SHARE_CONTAINER. Both flags can be read and written, and the collateral
 * can only be set.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_RE_ITEM_PLEDGE_SHARE_CONTAINER")
public class PrnREItemPledgeShareContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Nullable Boolean; setting null stores NULL and reads back as null, not false.
     */
    @Column(name = "BANS_PLEDGE")
    private Boolean bansPledge;

    @Column(name = "CADASTRE_BAN_INSCRIPTION")
    private Boolean cadastreBanInscription;

    /**
     * Lazily loaded many-to-one, so several containers may point at the same collateral.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    public Boolean getBansPledge() {
        return bansPledge;
    }

    public void setBansPledge(Boolean bansPledge) {
        this.bansPledge = bansPledge;
    }

    public Boolean getCadastreBanInscription() {
        return cadastreBanInscription;
    }

    public void setCadastreBanInscription(Boolean cadastreBanInscription) {
        this.cadastreBanInscription = cadastreBanInscription;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }
}
