/*
 * Stores a cscollateral rule whose expression calls accountBlockage.fixDates on the fact and ends
 * with the fact itself. It then fires the rule through the RuleExecutorBean on a new blockage and
 * checks the dates on the object fireRule returns.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.WebdpRule;

public class AccountBlockageRulesTest {

    @Test
    public void blockageDatesOnHolidaysMoveToTheNextWorkdayAndWorkdaysStay() throws Exception {
        WebdpRule rule = new WebdpRule();
        // The ID joins the module name and the reference name. fireRule below names the rule by
        // its reference name alone, so the save must come first.
        rule.setId("cscollateral/fixAccountBlockageDates");
        rule.setModuleName("cscollateral");
        rule.setReferenceName("fixAccountBlockageDates");
        rule.setExpression("accountBlockage.fixDates(fact); fact");
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        AccountBlockage blockage = new AccountBlockage();
        // Christmas Eve 2025 is a Wednesday; 25 and 26 are holidays and 27, 28 a weekend
        blockage.setBlockageStartDate(day.parse("2025-12-24"));
        blockage.setBlockageEndDate(day.parse("2025-12-22"));

        AccountBlockage fixed = ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class)
                .fireRule("fixAccountBlockageDates", blockage, null);

        // The start date moves to the Monday after the run of non-working days.
        assertEquals("2025-12-29", day.format(fixed.getBlockageStartDate()));
        assertEquals("2025-12-22", day.format(fixed.getBlockageEndDate()));
    }
}
