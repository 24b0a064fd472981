/*
 * Fires the seeded watchdog decision rules through the container's rule executor, one fact per
 * call, and checks the output each rule writes back onto that fact. The helpers build unsaved
 * facts, such as a watchdog person, a functional-unit match with a processing result, or a
 * matching group with a change type, legal relationship type and perfect-match candidates. They
 * then read the single output field of interest. The expected notification codes are compared as
 * the rules return them.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch.ProcessingResult;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch.Result;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;

/**
 * The seeded watchdog decisions as the U4, U6 and U7 managers fire them: notification selectors on a watchdog partner or a
 * unit match, automatic actions and business scenarios on a matching group.
 */
public class WatchdogDecisionRulesTest {

    /**
     * Fires a rule by name as the system user and returns whatever the rule returns, cast to the
     * caller's type; the callers cast it back to the fact type to read its output.
     */
    private static <T> T fired(String rule, Object fact) throws Exception {
        return ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class).fireRule(rule, fact, new RuleFiringContextImpl(User.SYSTEM_USER));
    }

    /**
     * Builds a watchdog person with the given match quality, debtor and collateral-provider
     * answers, and returns the U4 selector's output.
     */
    private static String u4(String matchQuality, String debtor, String provider, String alert) throws Exception {
        WatchdogPartner partner = new WatchdogPerson();
        partner.setMatchQuality(matchQuality);
        partner.setIsCSDebtor(debtor);
        partner.setIsCSCollProvider(provider);
        // A null alert leaves the forbidden alerts unset, and a given alert becomes the only
        // forbidden one.
        if (alert != null) {
            partner.setForbiddenAlerts(Collections.singleton(alert));
        }
        return ((WatchdogPartner) fired("U4NotificationSelector", partner)).getNotificationSelectorRuleOutput();
    }

    /**
     * A null processing result is passed through as null, which the JPV selector receives as
     * input.
     */
    private static String selected(String rule, String matchQuality, ProcessingResult result) throws Exception {
        FunctionalUnitMatch match = new FunctionalUnitMatch();
        match.setMatchQuality(matchQuality);
        match.setProcessingResult(result);
        return ((FunctionalUnitMatch) fired(rule, match)).getNotificationSelectorRuleOutput();
    }

    /**
     * Only these three fields are set; the group is never saved.
     */
    private static WatchdogRealEstateMatchingGroup group(String changeType, String legalRelType, String candidates) {
        WatchdogRealEstateMatchingGroup group = new WatchdogRealEstateMatchingGroup();
        group.setChangeType(changeType);
        group.setCadastreLegalRelType(legalRelType);
        group.setCandidatesForPerfectMatch(candidates);
        return group;
    }

    @Test
    public void notificationsAreSelectedForMatchedPartiesAndByTheOutcomeOfTheAutomaticAction() throws Exception {
        // A ONE match of a debtor selects 4001, and so does a MORE match of a MAYBE provider who
        // is not a debtor.
        assertEquals("4001", u4("ONE", "YES", "NO", null));
        assertEquals("4001", u4("MORE", "NO", "MAYBE", null));
        // Nothing is selected when the party is neither debtor nor provider, when the quality is
        // NONE, or when one of its alerts is forbidden, even for an otherwise selected debtor.
        assertNull(u4("ONE", "NO", "NO", null));
        assertNull(u4("NONE", "YES", "YES", null));
        assertNull(u4("ONE", "YES", "NO", "BANKRUPTCY"));
        // The pledge-creation selector picks by outcome: update and activation done gives 4004,
        // activation disabled gives 4005, a failed update gives 4006, and an empty result gives
        // 4007.
        assertEquals("4004", selected("U6PledgeCreateNotificationSelector", "ONE", new ProcessingResult().setPledgeUpdateResult(Result.DONE).setPledgeActivationResult(Result.DONE)));
        assertEquals("4005", selected("U6PledgeCreateNotificationSelector", "ONE", new ProcessingResult().setPledgeUpdateResult(Result.DONE).setPledgeActivationResult(Result.DISABLED)));
        assertEquals("4006", selected("U6PledgeCreateNotificationSelector", "ONE", new ProcessingResult().setPledgeUpdateResult(Result.FAILED)));
        assertEquals("4007", selected("U6PledgeCreateNotificationSelector", "ONE", new ProcessingResult()));
        // A pledge termination that is done selects 4036, and one that is not executable selects
        // 4037.
        assertEquals("4036", selected("U6TPPNotificationSelector", "ONE", new ProcessingResult().setPledgeTerminationResult(Result.DONE)));
        assertEquals("4037", selected("U6TPPNotificationSelector", "ONE", new ProcessingResult().setPledgeTerminationResult(Result.NOT_EXECUTABLE)));
        // The JPV selector looks only at the quality here: ONE gives 4038 and NONE gives nothing,
        // with no processing result at all.
        assertEquals("4038", selected("U6JPVNotificationSelector", "ONE", null));
        assertNull(selected("U6JPVNotificationSelector", "NONE", null));
        // The U7 selector picks by the seal date registration: done gives 4011 and failed gives
        // 4012.
        assertEquals("4011", selected("U7NotificationSelector", "ONE", new ProcessingResult().setSealDateRegistrationResult(Result.DONE)));
        assertEquals("4012", selected("U7NotificationSelector", "ONE", new ProcessingResult().setSealDateRegistrationResult(Result.FAILED)));
    }

    @Test
    public void automaticActionsRunOnlyForOnePerfectCandidate() throws Exception {
        // Each action rule returns its action only for a ONE candidate; MORE and NONE candidates
        // both give NONE.
        assertEquals("UPDATE_AND_ACTIVATE", ((WatchdogRealEstateMatchingGroup) fired("U6PledgeCreationForCSAutomaticAction", group("INS", "7", "ONE"))).getAutomaticAction());
        assertEquals("NONE", ((WatchdogRealEstateMatchingGroup) fired("U6PledgeCreationForCSAutomaticAction", group("INS", "7", "MORE"))).getAutomaticAction());
        assertEquals("TERMINATION", ((WatchdogRealEstateMatchingGroup) fired("U6RemovalOfTPPAutomaticAction", group("DEL", "7", "ONE"))).getAutomaticAction());
        assertEquals("NONE", ((WatchdogRealEstateMatchingGroup) fired("U6RemovalOfTPPAutomaticAction", group("DEL", "7", "NONE"))).getAutomaticAction());
        // The U7 rule is fired with no legal relationship type and still chooses by the
        // candidates.
        assertEquals("SEAL_REGISTRATION", ((WatchdogRealEstateMatchingGroup) fired("U7AutomaticActionSelector", group("INS", null, "ONE"))).getAutomaticAction());
        assertEquals("NONE", ((WatchdogRealEstateMatchingGroup) fired("U7AutomaticActionSelector", group("INS", null, "MORE"))).getAutomaticAction());
    }

    @Test
    public void aNewLegalRelationIsAPledgeCreationAndAnErasedOneARemovalOfTheThirdPartyPledge() throws Exception {
        // With the same legal relationship type, INS gives pledge creation, DEL gives removal of
        // the third-party pledge, and UPD gives the other-relationship scenario.
        assertEquals("PLEDGE_CREATION_FOR_CESKA", ((WatchdogRealEstateMatchingGroup) fired("CalculateBusinessScenario", group("INS", "7", null))).getBusinessScenario());
        assertEquals("REMOVAL_TPP", ((WatchdogRealEstateMatchingGroup) fired("CalculateBusinessScenario", group("DEL", "7", null))).getBusinessScenario());
        assertEquals("OTHER_RE_JPV", ((WatchdogRealEstateMatchingGroup) fired("CalculateBusinessScenario", group("UPD", "7", null))).getBusinessScenario());
    }
}
