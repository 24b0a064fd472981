/*
 * Local EJB contract for partner attributes and for recomputing authorization XML on partners,
 * loans, collaterals, collateral assets and insurances, plus fetch helpers that load those
 * entities.
 */
package cz.talberia.colmanapi.attribute;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerAttributes;

import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code AttributeManagerBean}.
 */
@Local
public interface AttributeManager {

    PartnerAttributes getPartnerAttributes(Partner partner);

    void calculateAuthorizationXml(Partner partner);

    /**
     * Takes the partner's previous attribute set as well as the partner, unlike the one-argument
     * form above.
     */
    void calculateAuthorizationXml(Partner partner, PartnerAttributes oldPartnerAttributes);

    /**
     * The withFetch flag, shared with the collateral and asset forms, decides whether related data
     * is fetched before the computation.
     */
    void calculateAuthorizationXml(BasicLoan loan, boolean withFetch);

    void calculateAuthorizationXml(Collateral collateral, boolean withFetch);

    void calculateAuthorizationXml(CollateralAsset collateralAsset, boolean withFetch);

    void calculateAuthorizationXml(Insurance insurance);

    Partner fetchPartner(Partner partner);

    Collateral fetchCollateral(Collateral collateral);

    Set<CollateralAsset> fetchInsurance (Insurance insurance);
}
