/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.ruleexecutor;

import javax.ejb.Local;
import hu.appello.webdp.model.rule.WebdpRule;

/** Fires the named business rules. */
@Local
public interface RuleExecutor {

    /**
     * Fires rule {@code ruleName} on {@code fact}; returns what the rule gives (the fact itself
     * where no rule of that name is stored).
     */
    <T> T fireRule(String ruleName, Object fact, WebdpRule.RuleFiringContext context);
}
