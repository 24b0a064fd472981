/*
 * Tests the text and list helpers used in watchdog notification rules, both through a saved rule
 * fired by the rule executor and by direct calls. Code lists are comma-separated and trimmed, and
 * members are compared exactly. Text patterns ignore case and diacritics. In a pattern, |
 * separates alternatives, + joins parts that must all occur, and NOT excludes texts containing
 * what follows it.
 */
package cz.talberia.colmanejb.watchdog;

import static cz.talberia.colmanejb.watchdog.WatchdogNotificationRuleUtil.containsAny;
import static cz.talberia.colmanejb.watchdog.WatchdogNotificationRuleUtil.matches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.CadastreProcedureSubject;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.WebdpRule;

public class WatchdogNotificationRuleUtilTest {

    /**
     * Builds an unsaved procedure with one subject per code, in the given order.
     */
    private static CadastreProcedure procedureWithSubjects(String... codes) {
        CadastreProcedure procedure = new CadastreProcedure();
        for (String code : codes) {
            procedure.getCadastreProcedureSubjects().add(
                    ContainerTestSupport.with(new CadastreProcedureSubject(), "cadastreProcedureSubjectCode", code));
        }
        return procedure;
    }

    @Test
    public void ruleSelectsProceduresWithAListedSubjectCode() throws Exception {
        WebdpRule rule = new WebdpRule();
        rule.setId("cscollateral/t3PledgeSubject");
        rule.setModuleName("cscollateral");
        rule.setReferenceName("t3PledgeSubject");
        rule.setExpression("WDRuleUtil.containsAnySubjectCode('Z1, Z7', fact)");
        // The rule is saved under module cscollateral and fired below by its reference name alone.
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
        RuleExecutor rules = ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class);

        // Z7 is in the list, so the procedure is selected; the other subject A3 does not matter.
        assertEquals(Boolean.TRUE, rules.fireRule("t3PledgeSubject", procedureWithSubjects("A3", "Z7"), null));
        // Lowercase z7 and Z1 with a leading space do not match: only the list members are
        // trimmed, not the subject codes.
        assertEquals(Boolean.FALSE, rules.fireRule("t3PledgeSubject", procedureWithSubjects("z7", " Z1"), null));
        // A procedure with no subjects is never selected.
        assertEquals(Boolean.FALSE, rules.fireRule("t3PledgeSubject", procedureWithSubjects(), null));
    }

    @Test
    public void listMembersAreTrimmedAndComparedExactly() {
        HashSet<String> ratings = new HashSet<>(Arrays.asList("R1", "R7"));
        // R0, R7 is split at the comma and trimmed, and R7 is among the ratings; r7 differs in
        // case, and an empty list matches nothing.
        assertTrue(containsAny("R0, R7", ratings));
        assertFalse(containsAny("r7,R8", ratings));
        assertFalse(containsAny("", ratings));
    }

    @Test
    public void textMatchingIgnoresCaseAndDiacriticsAndCombinesAlternativesAndRequiredParts() {
        // The pattern only has to occur somewhere: okolovska is found inside Sokolovská once case
        // and diacritics are ignored.
        assertTrue(matches("Sokolovská 12, Praha", "okolovska"));
        // brno is missing, but the alternative SOKOL+12 matches because both of its parts occur;
        // sokol+13 fails because 13 does not occur.
        assertTrue(matches("Sokolovská 12, Praha", "brno|SOKOL+12"));
        assertFalse(matches("Sokolovská 12, Praha", "sokol+13"));
        assertFalse(matches("Sokolovská 12, Praha", "AB"));
    }

    @Test
    public void notExcludesTextsContainingAnyOfTheFollowingParts() {
        // Brno contains no praha, so it passes; Praha 8 contains praha, one of the parts after
        // NOT, so it is excluded.
        assertTrue(matches("Brno", "NOT|praha"));
        assertFalse(matches("Praha 8", "NOT|brno+praha"));
        // praha must match and karlin must be absent; Karlín counts as karlin once diacritics are
        // ignored.
        assertTrue(matches("Praha 8", "praha|NOT|karlin"));
        assertFalse(matches("Praha 8 Karlín", "praha|NOT|karlin"));
    }
}
