/*
 * Selects functional units whose active loans on activated collateral all mature within a short
 * window, and fires one notification per unit. The date bounds come from the system date and, with
 * a list of excluded loan types, feed one JPQL query. That query returns loan, main-debtor partner
 * and functional unit triples. The rows are reduced to one partner and loan pair per unit, picked
 * with BasicLoanComparator. For each unit the cadastre district count, debtor and loan are passed
 * as custom attributes to notification "3044". The method returns SUCCESS once every unit has been
 * notified.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSNotificationBatchManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.util.CodeBaseUtils;
import cz.talberia.colmanejb.util.BasicLoanComparator;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CSNotificationBatchManagerBean extends AbstractManager implements CSNotificationBatchManager {

    @EJB
    private CSNotificationManager notificationManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode generateQuittaneOfferNotifications(MethodExecutionContext ctx) {
        List<Object[]> results;
        Map<FunctionalUnit, Pair<Partner, BasicLoan>> clientAndLoanByFunctionalUnit;
        Calendar cal;
        Map<String, Object> parameters = new HashMap<String, Object>();
        {
            Date plus30Days;
            cal = Calendar.getInstance();
            Date systemDate = SysDateUtil.getSysDate();

            cal.setTime(systemDate);
            // The calendar now holds plus25Days, so the later add of 5 days continues from it and
            // yields plus30Days without resetting to the system date.
            cal.add(Calendar.DAY_OF_YEAR, 25);
            Date plus25Days = cal.getTime();

            cal.add(Calendar.DAY_OF_YEAR, 5);
            plus30Days = cal.getTime();

            cal.setTime(systemDate);
            cal.add(Calendar.DAY_OF_YEAR, -30);
            Date minus30DaysFromSystemDate = cal.getTime();

            // The system property value is split on commas into a set, which is bound as the
            // collection parameter of the NOT IN filter.
            Set<String> excludedLoanTypes = CodeBaseUtils.split(systemPropertyManager.getPropertyValueAsString("cscollateral", "Notification", "quittanceOfferExcludedLoans"), ",");
            parameters.put("plus25Days", plus25Days);
            parameters.put("plus30Days", plus30Days);
            parameters.put("excludedLoanTypes", excludedLoanTypes);

        }
        // This subquery finds units still securing an active loan on activated collateral with no
        // maturity date or a maturity after plus30Days. The outer query drops those units, so a
        // unit with one long-running loan gets no notification even if another of its loans is in
        // the window.
        final String notMaturedLoanAsset = "SELECT asset2 " +
                "FROM FunctionalUnit asset2 " +
                "JOIN asset2.collaterals collateral2 " +
                "JOIN collateral2.loanCollateralLinks link2 " +
                "JOIN link2.loan loan2 WHERE loan2.state = 'active' " +
                "AND collateral2.state = 'activated' " +
                "AND (loan2.maturityDate is null " +
                "OR loan2.maturityDate > :plus30Days)";
        // DISTINCT removes identical loan, partner and unit triples. A unit can still appear in
        // several rows when several of its loans or debtors match.
        final String jpql = "SELECT DISTINCT loan, partner, asset FROM FunctionalUnit asset " +
                "JOIN asset.collaterals collateral " +
                "JOIN collateral.loanCollateralLinks link " +
                "JOIN link.loan loan " +
                "JOIN loan.mainDebtor mainDebtor " +
                "JOIN mainDebtor.partner partner " +
                "WHERE loan.state = 'active' " +
                "AND loan.type NOT IN (:excludedLoanTypes) " +
                "AND collateral.state = 'activated' " +
                "AND loan.sourceSystemId = 'SB' " +
                "AND loan.maturityDate is not null " +
                "AND loan.maturityDate > :plus25Days " +
                "AND loan.maturityDate < :plus30Days " +
                "AND loan.businessEntityDescriptorId != 'cscollateral/Overdraft' " +
                "AND partner.fscsClientRating.clientRating not like 'R%' " +
                "AND partner.clientCategory in ('MSE', 'RETAIL') " +
                "AND asset NOT IN (" + notMaturedLoanAsset + ") ";
        results = runJPQLQuery(jpql, parameters);
        clientAndLoanByFunctionalUnit = new HashMap<FunctionalUnit, Pair<Partner, BasicLoan>>();
        for (Object[] result : results) {
            // Rows with any null element are skipped rather than stored.
            if (result[0] != null && result[1] != null && result[2] != null) {
                BasicLoan loan = (BasicLoan) result[0];
                Partner client = (Partner) result[1];
                FunctionalUnit functionalUnit = (FunctionalUnit) result[2];
                // When a unit already has a pair, it is replaced only if the comparator ranks the
                // stored loan below the new one. On a tie the first row seen is kept, together
                // with that row's partner.
                if (clientAndLoanByFunctionalUnit.containsKey(functionalUnit)) {
                    BasicLoan storedLoan = clientAndLoanByFunctionalUnit.get(functionalUnit).getSecond();
                    if (new BasicLoanComparator().compare(storedLoan, loan) < 0) {
                        clientAndLoanByFunctionalUnit.put(functionalUnit, new Pair<Partner, BasicLoan>(client, loan));
                    }
                } else {
                    clientAndLoanByFunctionalUnit.put(functionalUnit, new Pair<Partner, BasicLoan>(client, loan));
                }
            }
        }
        // This manager is looked up through EJBHelper at call time instead of being injected like
        // the other two.
        FunctionalUnitManager functionalUnitManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);

        for (FunctionalUnit functionalUnit : clientAndLoanByFunctionalUnit.keySet()) {
            Map<String, Object> customAttrs = new HashMap<String, Object>();

            Set<String> cadastreDistricts = functionalUnitManager.getCadastreDistrictsForFU(functionalUnit.getId(), true);
            // Only the number of cadastre districts is passed to the notification, not the set
            // itself.
            customAttrs.put("cadastreDistricts", cadastreDistricts.size());
            customAttrs.put("mainDebtor", clientAndLoanByFunctionalUnit.get(functionalUnit).getFirst());
            customAttrs.put("mainProduct", clientAndLoanByFunctionalUnit.get(functionalUnit).getSecond());
            // The notification is fired against the functional unit, once per map key.
            notificationManager.fireNotification("3044", functionalUnit, customAttrs, ctx);
        }
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }
}
