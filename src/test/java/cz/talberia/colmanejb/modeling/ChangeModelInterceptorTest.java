/*
 * Checks, through the container's change-item bean, that a loan change item is saved when its
 * model is proposed and refused with a validation error when its model is activated. The helper
 * persists a model in the given state and a new loan but leaves the item itself unsaved, so the
 * bean's save is what persists it. The same context, carrying its "synchronize" parameter, serves
 * both calls.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;

/** The interceptor runs around ChangeItemManager.save as the container joins it. */
public class ChangeModelInterceptorTest {

    @Test
    public void changeItemOfAnActivatedModelIsRejectedAndOfAnOpenModelSaved() throws Exception {
        ChangeItemManager changeItems = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class);
        MethodExecutionContext ctx = ContainerTestSupport.systemContext();
        // Both saves below run with this parameter map on the one context.
        ctx.setMethodExecutionParameters(Collections.singletonMap("synchronize", "false"));

        // A saved item gets an id, so a non-null id shows the proposed model's item went through.
        assertNotNull(changeItems.save(item(ModelingEntity.State.proposed), ctx).getId());
        try {
            changeItems.save(item(ModelingEntity.State.activated), ctx);
            fail("a finished modeling takes no change items");
        } catch (Exception thrown) {
            // The validation error is looked for in the cause chain of what the bean threw, not
            // only as the thrown exception itself.
            ValidationException rejected = ContainerTestSupport.causeOf(thrown, ValidationException.class);
            assertEquals("cscollateral/modelingAlreadyFinished", rejected.getValidationMessages().get(0).getMessageUnivId());
        }
    }

    /**
     * Saves the model in the given state, with the state stored as the enum constant's name, and a
     * new loan, then returns an item of type "new" that is not saved.
     */
    private static LoanChangeItem item(ModelingEntity.State state) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        ModelingEntity model = new ModelingEntity();
        model.setState(state.name());
        model = crud.save(model, ContainerTestSupport.systemContext());
        LoanChangeItem item = new LoanChangeItem();
        item.setChangeType("new");
        item.setLoan(crud.save(new BasicLoan(), ContainerTestSupport.systemContext()));
        item.setModel(model);
        return item;
    }
}
