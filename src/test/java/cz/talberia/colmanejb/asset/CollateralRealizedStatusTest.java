/*
 * Checks the realized status that the realization manager bean computes and saves for an asset.
 * The realized helper stores a bare asset and, if asked, a terminated collateral tied to a
 * terminated loan through a saved LoanCollateralLink. It then stores a 100000 revenue whose
 * decision and realization dates lie the given number of days back. Finally it calls
 * calculateCollateralRealizedStatusWithSave by the asset's id and reloads the asset, so the
 * assertions read stored values. The rule runs each test as the system.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.asset.CollateralAssetRealizationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The realized status of an asset: the seeded rules collateralRealizedStatus and calculateLoanStatuses. */
public class CollateralRealizedStatusTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    /** An asset with one realization revenue of the given type and age; optionally a terminated collateral securing a closed loan. */
    private static CollateralAsset realized(String revenueType, int daysAgo, boolean closedLoan) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = crud.save(new CollateralAsset(), ContainerTestSupport.systemContext());
        if (closedLoan) {
            Collateral collateral = new Collateral();
            collateral.setState("terminated");
            collateral.setCollateralAsset(asset);
            Loan loan = new Loan();
            loan.setState("Terminated");
            LoanCollateralLink link = new LoanCollateralLink();
            // The loan and the collateral are each saved first, and the link refers to the stored
            // instances; the link itself is saved last.
            ContainerTestSupport.with(link, "loan", crud.save(loan, ContainerTestSupport.systemContext()));
            ContainerTestSupport.with(link, "collateral", crud.save(collateral, ContainerTestSupport.systemContext()));
            crud.save(link, ContainerTestSupport.systemContext());
        }
        RealizationRevenue revenue = new RealizationRevenue();
        revenue.setAsset(asset);
        revenue.setRevenueType(revenueType);
        revenue.setAmount(new BigDecimal("100000"));
        // daysAgo is promoted to long when multiplied by DAY, so 4000 days gives 345,600,000,000
        // ms without int overflow.
        revenue.setDecisionDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
        revenue.setRealizationDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
        crud.save(revenue, ContainerTestSupport.systemContext());
        // The bean is given only the asset's id and saves the status itself, so the local asset
        // object does not hold the result.
        ContainerTestSupport.lookup("CollateralAssetRealizationManagerBean", CollateralAssetRealizationManager.class)
                .calculateCollateralRealizedStatusWithSave(asset.getId(), ContainerTestSupport.systemContext());
        // Reloads the asset so the caller sees the realized status and date the bean stored.
        return crud.find(CollateralAsset.class, asset.getId());
    }

    @Test
    public void aFullRecoveryOrAPartialOneOfClosedLoansRealizesTheAssetButAnOldRevenueDoesNot() throws Exception {
        // An "LP" revenue ten days old, with no loan involved, is expected to give status "V"
        // together with a realized date.
        CollateralAsset full = realized("LP", 10, false);
        assertEquals("V", full.getRealizedStatus());
        assertNotNull(full.getRealizedDate());
        assertEquals("V", realized("PA", 10, true).getRealizedStatus());
        // The same "PA" revenue without the closed loan is expected to leave the status null.
        assertNull(realized("PA", 10, false).getRealizedStatus());
        // An "LP" revenue dated 4000 days back is expected not to realize the asset.
        assertNull(realized("LP", 4000, false).getRealizedStatus());
    }
}
