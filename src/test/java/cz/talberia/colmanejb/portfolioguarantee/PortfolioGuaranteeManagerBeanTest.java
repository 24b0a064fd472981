/*
 * Builds a portfolio guarantee with an initial limit of 1,000,000 and one financial guarantee
 * asset in it. Three loans are each linked to that asset through their own collateral. The test
 * then asks the bean to refresh the portfolio and checks the four capacity figures it computes.
 * Every entity is saved through the CRUD manager in the system context, and each save's return
 * value replaces the local reference, so later links point to the saved instances. A second
 * collateral link on the last loan checks that a loan counts once, however many collaterals tie it
 * to the portfolio.
 */
package cz.talberia.colmanejb.portfolioguarantee;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.portfolioguarantee.PortfolioGuaranteeManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class PortfolioGuaranteeManagerBeanTest {

    @Test
    public void capacityIsTheSumOfTheGuaranteedLoanLimitsInTheBaseCurrencyAgainstTheInitialLimit() throws Exception {
        PortfolioGuaranteeManager bean = ContainerTestSupport.lookup("PortfolioGuaranteeManagerBean", PortfolioGuaranteeManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        PortfolioGurantee portfolio = new PortfolioGurantee();
        ContainerTestSupport.with(portfolio, "initialLimit", new BigDecimal("1000000"));
        portfolio = crud.save(portfolio, ContainerTestSupport.systemContext());
        FinancialGuaranteeAsset guarantee = new FinancialGuaranteeAsset();
        ContainerTestSupport.with(guarantee, "portfolioGuarantee", portfolio);
        guarantee = crud.save(guarantee, ContainerTestSupport.systemContext());
        // Declared outside the loop so that afterwards it holds the last loan, the EUR one, for
        // the second collateral link.
        BasicLoan loan = null;
        // Each entry is "amount currency" split on the space, so "10000 EUR" gives a current limit
        // of 10000 and currency EUR.
        for (String limit : new String[] {"250000 CZK", "150000 CZK", "10000 EUR"}) {
            Collateral collateral = new Collateral();
            ContainerTestSupport.with(collateral, "collateralAsset", guarantee);
            collateral = crud.save(collateral, ContainerTestSupport.systemContext());
            loan = new BasicLoan();
            ContainerTestSupport.with(loan, "currentLimit", new BigDecimal(limit.split(" ")[0]));
            ContainerTestSupport.with(loan, "currency", limit.split(" ")[1]);
            loan = crud.save(loan, ContainerTestSupport.systemContext());
            LoanCollateralLink link = new LoanCollateralLink();
            ContainerTestSupport.with(link, "loan", loan);
            ContainerTestSupport.with(link, "collateral", collateral);
            crud.save(link, ContainerTestSupport.systemContext());
        }
        // a second collateral of the last loan does not count its limit twice
        Collateral second = new Collateral();
        ContainerTestSupport.with(second, "collateralAsset", guarantee);
        second = crud.save(second, ContainerTestSupport.systemContext());
        LoanCollateralLink secondLink = new LoanCollateralLink();
        ContainerTestSupport.with(secondLink, "loan", loan);
        ContainerTestSupport.with(secondLink, "collateral", second);
        crud.save(secondLink, ContainerTestSupport.systemContext());

        PortfolioGurantee refreshed = bean.refreshPortfolioGuarantee(portfolio.getId(), ContainerTestSupport.systemContext());

        // 10 000 EUR at the seeded rate of 25 CZK
        assertEquals(0, new BigDecimal("650000").compareTo(refreshed.getActualCapacity()));
        assertEquals(0, new BigDecimal("65").compareTo(refreshed.getActualCapacityPercentage()));
        // Free capacity is the initial limit minus the actual capacity: 1000000 − 650000 = 350000,
        // or 35 percent. compareTo ignores scale, so 35 and 35.00 both pass.
        assertEquals(0, new BigDecimal("350000").compareTo(refreshed.getFreeCapacity()));
        assertEquals(0, new BigDecimal("35").compareTo(refreshed.getFreeCapacityPercentage()));
    }
}
