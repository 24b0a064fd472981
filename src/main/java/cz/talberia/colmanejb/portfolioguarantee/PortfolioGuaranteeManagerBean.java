/*
 * Recalculates the capacity figures of a portfolio guarantee from its linked loans and realization
 * revenues, stores them on the loaded entity and fires a notification chosen by how much free
 * capacity is left. Loan current limits and revenue amounts are converted per item, summed, and
 * the sums converted from the base currency into CZK before being stored. Percentages are taken
 * against the entity's initial limit and truncated to whole numbers. The free-capacity percentage
 * then picks one of five notification codes, or none.
 */
package cz.talberia.colmanejb.portfolioguarantee;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.portfolioguarantee.PortfolioGuaranteeManager;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class PortfolioGuaranteeManagerBean extends AbstractManager implements PortfolioGuaranteeManager {
    private static final Logger logger = LoggerFactory.getLogger(PortfolioGuaranteeManagerBean.class);
    @EJB
    CSNotificationManager notificationManager;

    @EJB
    SystemPropertyManager systemPropertyManager;

    public PortfolioGurantee refreshPortfolioGuarantee(Long portfolioGuranteeId, MethodExecutionContext executionContext) {
        PortfolioGurantee portfolioGurantee = find(PortfolioGurantee.class, portfolioGuranteeId);

        String baseCurrency = RateHelper.getInstance().getBaseCurrency();

        BigDecimal sumOfCurrentLimit = BigDecimal.ZERO;
        BigDecimal sumOfRealizationRevenueAmount = BigDecimal.ZERO;
        // The set is shared across all guarantee assets, so a loan linked to collaterals of
        // different assets is also summed only once; detecting repeats relies on BasicLoan
        // equality.
        Set<BasicLoan> countedLoans = new HashSet<BasicLoan>();
        for (FinancialGuaranteeAsset item : portfolioGurantee.getGuarantees()) {
            for (Collateral collateral : item.getCollaterals()) {
                for (LoanCollateralLink loanCollaterallink : collateral.getLoanCollateralLinks()) {
                    BasicLoan basicLoan = loanCollaterallink.getLoan();
                    // A loan reached through several links adds its current limit only once.
                    if (!countedLoans.add(basicLoan)) {
                        continue;
                    }
                    // Each current limit is converted from the loan's own currency with the
                    // two-argument exchange; the running sum is later treated as a base-currency
                    // amount.
                    BigDecimal currentLimitBccy = RateHelper.getInstance().exchange(basicLoan.getCurrentLimit(), basicLoan.getCurrency());
                    sumOfCurrentLimit = sumOfCurrentLimit.add(currentLimitBccy);
                }
            }

            for (RealizationRevenue realizationRevenue : item.getRealizations()) {
                BigDecimal amountBccy = RateHelper.getInstance().exchange(realizationRevenue.getAmount(), realizationRevenue.getCurrency());
                sumOfRealizationRevenueAmount = sumOfRealizationRevenueAmount.add(amountBccy);
            }
        }
        String currency = "CZK";
        // Both totals are converted from the base currency into the fixed CZK currency: the
        // balance sheet comes from realization revenues, the actual capacity from loan limits.
        portfolioGurantee.setBalanceSheet(RateHelper.getInstance().exchange(baseCurrency, currency, sumOfRealizationRevenueAmount));

        portfolioGurantee.setActualCapacity(RateHelper.getInstance().exchange(baseCurrency, currency, sumOfCurrentLimit));

        // ActualLimitPercentage
        boolean isInitialLimitNullOrZero =
                (portfolioGurantee.getInitialLimit() == null || portfolioGurantee.getInitialLimit().compareTo(BigDecimal.ZERO) == 0);
        // A null or zero initial limit cannot serve as divisor, so the actual capacity percentage
        // is set to zero here and the free capacity percentage to one hundred below instead of
        // dividing.
        if (isInitialLimitNullOrZero) {
            portfolioGurantee.setActualCapacityPercentage(BigDecimal.ZERO);
        } else {
            // setScale with RoundingMode.DOWN drops the fraction, so a ratio of 87.9 is stored as
            // 87.
            portfolioGurantee.setActualCapacityPercentage(NullSafeBigDecimalMethod.divideAndMultiple100(portfolioGurantee.getActualCapacity(), portfolioGurantee.getInitialLimit()).setScale(0, RoundingMode.DOWN));
        }

        // FreeLimit
        portfolioGurantee.setFreeCapacity(NullSafeBigDecimalMethod.max(NullSafeBigDecimalMethod.subtract(portfolioGurantee.getInitialLimit() , portfolioGurantee.getActualCapacity()), BigDecimal.ZERO));

        // FreeLimitPercentage
        if (isInitialLimitNullOrZero) {
            portfolioGurantee.setFreeCapacityPercentage(NullSafeBigDecimalMethod.HUNDRED);
        } else {
            // Uses the free capacity just set through the null-safe subtract and max helpers,
            // truncated the same way, so 4.9 is stored as 4.
            portfolioGurantee.setFreeCapacityPercentage(NullSafeBigDecimalMethod.divideAndMultiple100(portfolioGurantee.getFreeCapacity(),  portfolioGurantee.getInitialLimit()).setScale(0, RoundingMode.DOWN));
        }

        // The thresholds split the free capacity percentage into bands: exactly 0, above 0 up to
        // 5, above 5 up to 10, above 10 up to 25, and above 25 up to 50; above 50 no notification
        // fires.
        BigDecimal firstLimit = BigDecimal.ZERO;
        BigDecimal secondLimit = new BigDecimal("5");
        BigDecimal thirdLimit = BigDecimal.TEN;
        BigDecimal fourthLimit = new BigDecimal("25");
        BigDecimal fifthLimit = new BigDecimal("50");
        BigDecimal freeCapacityPercentage =  portfolioGurantee.getFreeCapacityPercentage();

        // Bands are tested in order with inclusive upper bounds, and the value is already
        // truncated: 0.4 became 0 and fires 1534, 4.9 became 4 and fires 1533, and exactly 25
        // fires 1531 rather than 1530.
        if (firstLimit.compareTo(freeCapacityPercentage) == 0) {
            notificationManager.fireNotification("1534", portfolioGurantee, executionContext);
        } else if (firstLimit.compareTo(freeCapacityPercentage) < 0 && secondLimit.compareTo(freeCapacityPercentage) >= 0) {
            notificationManager.fireNotification("1533", portfolioGurantee, executionContext);
        } else if (secondLimit.compareTo(freeCapacityPercentage) < 0 && thirdLimit.compareTo(freeCapacityPercentage) >= 0) {
            notificationManager.fireNotification("1532", portfolioGurantee, executionContext);
        } else  if (thirdLimit.compareTo(freeCapacityPercentage) < 0 && fourthLimit.compareTo(freeCapacityPercentage) >= 0) {
            notificationManager.fireNotification("1531", portfolioGurantee, executionContext);
        } else if  (fourthLimit.compareTo(freeCapacityPercentage) < 0 && fifthLimit.compareTo(freeCapacityPercentage) >= 0) {
            notificationManager.fireNotification("1530", portfolioGurantee, executionContext);
        }

        // Returns the instance loaded by find, carrying the newly set values.
        return portfolioGurantee;

    }
}
