/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.statemachine;

import javax.ejb.Stateless;

import org.hibernate.Hibernate;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.FunctionExecutor;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BaseException;

/** {@link FunctionExecutor}: functions are the business methods of the entity class. */
@Stateless
public class FunctionExecutorBean implements FunctionExecutor {

    @Override
    public Object executeFunction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        BusinessEntityHolder<?> entity = transitionInstance.getEntity();
        WebdpBusinessMethod<Object, Object> method = BusinessMethods.find(Hibernate.getClass(entity), function.getMethodKey());
        if (method == null) {
            throw new BaseException("No business method " + function.getMethodKey() + " for " + Hibernate.getClass(entity).getName());
        }
        MethodExecutionContext ctx = new MethodExecutionContext(context == null ? transitionInstance.getUserId() : context.getUserId());
        ctx.setTransitionExecutionContext(context);
        ctx.setEntityInfo(transitionInstance.getEntityInfo());
        try {
            return method.execute(entity, ctx);
        } catch (ValidationException e) {
            if (e.getFunctionId() == null) {
                e.setFunctionId(function.getId());
            }
            throw e;
        }
    }
}
