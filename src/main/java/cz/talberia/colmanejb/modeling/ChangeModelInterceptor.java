package cz.talberia.colmanejb.modeling;

import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.Query;
import javax.persistence.Table;

/**
 * Change item interceptor. The interceptor fetches the persisted state of the model. If this state is activated, it throws an exception as the modeling is already finished; otherwise the model is saved.
 *
 */
public class ChangeModelInterceptor {

    @EJB
    private CrudManager crudManager;

	@AroundInvoke
	public Object onChangeItemModified(InvocationContext ctx) throws Exception {
        // The intercepted method runs first; the activation check and the model save happen only
        // after it returns.
        Object proceed = ctx.proceed();
        // Assumes parameter 0 is a ChangeItem with a saved model and parameter 1 is the
        // MethodExecutionContext.
        ChangeItem ci = (ChangeItem) ctx.getParameters()[0];

        ModelingEntity me = ci.getModel();

        // The state is read by SQL from the table named in ModelingEntity's @Table annotation, not
        // from the entity instance. getSingleResult throws if no row has this id.
        Query nativeQuery = crudManager.getEntityManager().createNativeQuery("select state from " + ModelingEntity.class.getAnnotation(Table.class).name() + " where id = :id");
        nativeQuery.setParameter("id", me.getId());

        String persistedState = (String) nativeQuery.getSingleResult();

        if (ModelingEntity.State.activated.name().equals(persistedState)) {
            throw new ValidationException(null, null, "cscollateral/modelingAlreadyFinished");
        }

		crudManager.save((AuditedEntity) me, (MethodExecutionContext) ctx.getParameters()[1]);
        return proceed;
	}
}
