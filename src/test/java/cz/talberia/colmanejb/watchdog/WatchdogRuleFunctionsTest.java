/*
 * Checks that the rule expression watchdog.isSharedPartner(fact) answers TRUE only for a partner
 * whose cluid is stored in a WatchdogICOColmanCLUIDMap row. It saves the rule and one map row,
 * looks up the rule executor bean and fires the rule by its reference name on three partners.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.WatchdogICOColmanCLUIDMap;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.WebdpRule;

public class WatchdogRuleFunctionsTest {

    /**
     * Builds an unsaved partner that carries only the given cluid, which may be null. It is passed
     * to the rule as its fact.
     */
    private static Partner partner(String cluid) {
        Partner partner = new Partner();
        partner.setCluid(cluid);
        return partner;
    }

    @Test
    public void partnerIsSharedOnlyWhenItsCluidIsInTheIcoMap() throws Exception {
        WebdpRule rule = new WebdpRule();
        rule.setId("cscollateral/t3IsSharedPartner");
        rule.setModuleName("cscollateral");
        rule.setReferenceName("t3IsSharedPartner");
        rule.setExpression("watchdog.isSharedPartner(fact)");
        // The rule is stored before it is fired, and fireRule below is called with the reference
        // name set here, not with the id.
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
        WatchdogICOColmanCLUIDMap map = ContainerTestSupport.with(new WatchdogICOColmanCLUIDMap(), "cluid", "T3-CLUID-SHARED");
        // The return value of this call is dropped, so the code relies on with changing map in
        // place before it is saved.
        ContainerTestSupport.with(map, "ico", "12345678");
        ContainerTestSupport.crud().save(map, ContainerTestSupport.systemContext());
        RuleExecutor rules = ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class);

        assertEquals(Boolean.TRUE, rules.fireRule("t3IsSharedPartner", partner("T3-CLUID-SHARED"), null));
        assertEquals(Boolean.FALSE, rules.fireRule("t3IsSharedPartner", partner("T3-CLUID-OTHER"), null));
        // A partner with no cluid is expected to give FALSE, not an error.
        assertEquals(Boolean.FALSE, rules.fireRule("t3IsSharedPartner", partner(null), null));
    }
}
