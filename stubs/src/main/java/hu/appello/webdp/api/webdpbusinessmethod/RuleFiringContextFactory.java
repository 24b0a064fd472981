/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.webdpbusinessmethod;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;

/** Builds rule firing contexts from method and transition contexts. */
public final class RuleFiringContextFactory {

    private RuleFiringContextFactory() {
    }

    public static RuleFiringContextImpl createRuleFiringContext(MethodExecutionContext methodExecutionContext) {
        RuleFiringContextImpl ctx = new RuleFiringContextImpl(methodExecutionContext == null ? null : methodExecutionContext.getUserId());
        if (methodExecutionContext != null) {
            ctx.getCustomVariables().putAll(methodExecutionContext.getMethodExecutionParameters());
        }
        return ctx;
    }

    public static RuleFiringContextImpl createRuleFiringContext(TransitionExecutionContext transitionExecutionContext) {
        RuleFiringContextImpl ctx = new RuleFiringContextImpl(transitionExecutionContext == null ? null : transitionExecutionContext.getUserId());
        if (transitionExecutionContext != null && transitionExecutionContext.getGlobalParameters() != null) {
            ctx.getCustomVariables().putAll(transitionExecutionContext.getGlobalParameters());
        }
        return ctx;
    }

    /** As {@link #createRuleFiringContext(TransitionExecutionContext)}, with the transition instance's custom parameters. */
    public static RuleFiringContextImpl createRuleFiringContext(TransitionExecutionContext transitionExecutionContext,
            StateMachineTransitionInstance transitionInstance) {
        RuleFiringContextImpl ctx = createRuleFiringContext(transitionExecutionContext);
        if (transitionInstance != null && transitionInstance.getEntityInfo() != null) {
            ctx.getCustomVariables().putAll(transitionInstance.getEntityInfo().getCustomParameters());
        }
        return ctx;
    }
}
