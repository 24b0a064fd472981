/*
 * Local EJB contract for eligibility and eligible-guarantor calculations on a collateral under an
 * eodMode flag, and for eligible guarantor values of one asset and partner.
 */
package cz.talberia.colmanapi.collateral;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code EligibilityManagerBean}.
 */
@Local
public interface EligibilityManager {

    void calculateElgbGEligibleGuarantor(Collateral collateral, boolean eodMode);

    void calculateEligibility(Collateral collateral, boolean eodMode);

    void calculateEligibleGuarantorValues(CollateralAsset asset, Partner partner, MethodExecutionContext context);
}
