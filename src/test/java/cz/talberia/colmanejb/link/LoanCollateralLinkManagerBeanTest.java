/*
 * Drives LoanCollateralLinkManager directly, without a state machine. Saving a link gives it an
 * allocation cluster, and findConnection then finds it by its loan and collateral.
 * findAllLoanCollateralLinkForCollateral lists it, and after deleteLoanCollateralLink,
 * findConnection returns null.
 */
package cz.talberia.colmanejb.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class LoanCollateralLinkManagerBeanTest {

    @Test
    public void linkedLoanAndCollateralShareAnAllocationClusterAndAreFoundAsConnected() throws Exception {
        LoanCollateralLinkManager bean = ContainerTestSupport.lookup("LoanCollateralLinkManagerBean", LoanCollateralLinkManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        ContainerTestSupport.with(link, "loan", loan);
        ContainerTestSupport.with(link, "collateral", collateral);

        // The returned link, not the argument, is what the later checks and the delete use.
        LoanCollateralLink saved = bean.save(link, ContainerTestSupport.systemContext());

        assertNotNull(saved.getAllocationCluster());
        // The ids are compared because findConnection can return a different instance of the same
        // row.
        assertEquals(saved.getId(), bean.findConnection(loan, collateral).getId());
        // The loan and collateral are fresh, so exactly one link exists for the collateral.
        assertEquals(1, bean.findAllLoanCollateralLinkForCollateral(collateral).size());

        bean.deleteLoanCollateralLink(saved, ContainerTestSupport.systemContext());

        // After the delete, the lookup by loan and collateral returns null rather than throwing.
        assertNull(bean.findConnection(loan, collateral));
    }
}
