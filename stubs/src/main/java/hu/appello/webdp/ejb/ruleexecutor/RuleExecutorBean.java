/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.ruleexecutor;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mvel2.MVEL;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.ScannerUtils;

/**
 * Plain stand-in of the WebDP rule engine. The rules themselves are WebDP configuration that this
 * module does not hold: a rule is a stored {@link WebdpRule} row (reference name = rule name) whose
 * MVEL expression is compiled and run with {@code fact}, {@code context} and every {@link
 * RuleFunctionContainer} the expression names (by its name) in scope; where no rule of that name is
 * stored, the fact given is handed back unchanged.
 */
@Stateless
public class RuleExecutorBean implements RuleExecutor {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    private static volatile Map<String, Class<?>> functionContainers;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T fireRule(String ruleName, Object fact, WebdpRule.RuleFiringContext context) {
        List<WebdpRule> rules = em.createQuery("select r from WebdpRule r where r.referenceName = ?1", WebdpRule.class)
                .setParameter(1, ruleName).getResultList();
        if (rules.isEmpty() || rules.get(0).getExpression() == null) {
            return (T) fact;
        }
        String expression = rules.get(0).getExpression();
        Map<String, Object> vars = new HashMap<>();
        for (Map.Entry<String, Class<?>> c : functionContainers().entrySet()) {
            if (expression.contains(c.getKey())) {
                vars.put(c.getKey(), BeanUtils.instantiate(c.getValue()));
            }
        }
        if (context != null && context.getCustomVariables() != null) {
            vars.putAll(context.getCustomVariables());
        }
        vars.put("fact", fact);
        vars.put("context", context);
        return (T) MVEL.executeExpression(MVEL.compileExpression(expression), vars);
    }

    private static Map<String, Class<?>> functionContainers() {
        Map<String, Class<?>> c = functionContainers;
        if (c == null) {
            c = new HashMap<>();
            for (Class<?> type : ScannerUtils.getClassesWithAnnotation(RuleFunctionContainer.class, RuleExecutorBean.class.getClassLoader())) {
                c.put(type.getAnnotation(RuleFunctionContainer.class).value(), type);
            }
            functionContainers = c;
        }
        return c;
    }
}
