/*
 * Static helpers that build rule firing contexts through the platform RuleFiringContextFactory
 * outside an EJB. Each variant guarantees a non-null custom variables map, so callers can put
 * values into it without a null check. The no-argument variant takes its context from
 * MethodExecutionContextTreadLocal and fills in the system user when no user id is set.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

import java.util.HashMap;

/**
 * RulFireContextFactory, but no EJB
 */
//TODO reflection, interceptory ...
public class ColmanRuleFiringContextFactory {


    /**
     * bez interceptoru
     */
    public static RuleFiringContextImpl createRuleFiringContext() { 
        // The thread-local must already hold a context for this thread, because its user id is
        // read straight away.
        MethodExecutionContext ex = MethodExecutionContextTreadLocal.get();
        if (ex.getUserId() == null) {
            // The user is set on the thread's context object before the thread-local is read again
            // and passed on, so rules fired without a logged-in user run as SYSTEM_USER.
            ex.setUser(User.SYSTEM_USER);
        }
        return createRuleFiringContext(MethodExecutionContextTreadLocal.get());
    }

    public static RuleFiringContextImpl createRuleFiringContext(TransitionExecutionContext transitionExecutionContext, String language) {
        RuleFiringContextImpl ctx = RuleFiringContextFactory.createRuleFiringContext(transitionExecutionContext);
        // A null map is replaced with an empty HashMap, while an existing map is kept as it is.
        if (ctx.getCustomVariables() == null) {
            ctx.setCustomVariables(new HashMap<>());
        }
        return ctx;
    }

    public static RuleFiringContextImpl createRuleFiringContext(MethodExecutionContext methodExecutionContext) {
        RuleFiringContextImpl ctx = RuleFiringContextFactory.createRuleFiringContext(methodExecutionContext);
        if (ctx.getCustomVariables() == null) {
            ctx.setCustomVariables(new HashMap<>());
        }
        return ctx;
    }

    public static RuleFiringContextImpl createRuleFiringContext(TransitionExecutionContext transitionExecutionContext, StateMachineTransitionInstance transitionInstance) {
        RuleFiringContextImpl ctx = RuleFiringContextFactory.createRuleFiringContext(transitionExecutionContext, transitionInstance);
        if (ctx.getCustomVariables() == null) {
            ctx.setCustomVariables(new HashMap<>());
        }
        return ctx;
    }
}
