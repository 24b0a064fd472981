/*
 * Integration tests that reach modeling business methods the way the framework does. One test
 * looks a method up by entity class and name and executes it. The other runs the "create"
 * transition of the default state machine. Both check the effects through the modeling and
 * change-item beans or JPQL. The first expects a history entry for a status change; the second
 * expects a numbered model whose selected loan gets a cluster and a "selectedLoan" change item.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The modeling's business methods as the state machine and its function executor find and run them. */
public class ModelingBusinessMethodsTest {

    @Test
    public void requestForApprovalWritesAStatusChangeIntoTheModelHistory() throws Exception {
        ModelingEntity model = new ModelingEntity();
        model.setModelName("Model A");
        model.setState(ModelingEntity.State.proposed.name());
        model = ContainerTestSupport.crud().save(model, ContainerTestSupport.systemContext());
        // Found by entity class and method name rather than through a bean, then executed on the
        // saved model.
        WebdpBusinessMethod<Object, Object> method = BusinessMethods.find(ModelingEntity.class, "createModelingHistoryRequestForApprovalTransition");

        method.execute(model, ContainerTestSupport.systemContext());

        assertEquals(1, ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class).fetchModelingHistoryOrderedByDate(model).size());
        // Each row holds the four selected fields in query order.
        List<Object[]> history = ContainerTestSupport.crud().runJPQLQuery(
                "select h.action, h.entity, h.modelingEntityState, h.description from ModelingHistory h where h.modelingEntity.id = ?1", model.getId());
        // The expected description names CREATED as the earlier state and uses the model's name.
        assertArrayEquals(new Object[] {"MODEL_STATUS_CHANGE", "MODEL", "proposed",
                "The state was changed from: CREATED to: proposed for model: Model A"}, history.get(0));
    }

    @Test
    public void createTransitionNumbersTheModelAndGivesItsSelectedLoanAClusterAndAChangeItem() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid("MBM-CLUID-1");
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        // The model is not saved beforehand; the selected loan travels in its list into the
        // transition.
        model.getSelectedActiveLoansInModeling().add(loan);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        // The transition is started and finished in two calls with one context, and the finished
        // instance carries the resulting model.
        StateMachineTransitionInstance transition = stateMachines.startTransition(model, "wdp/DefaultStateMachine", "create", tctx, false);
        ModelingEntity created = (ModelingEntity) stateMachines.finishTransition(transition, tctx).getEntity();

        assertTrue(created.getApplicationNumber().startsWith("CLM"));
        // The loan is read again, so the check sees the cluster set during the transition rather
        // than the copy held here.
        assertNotNull(crud.find(BasicLoan.class, loan.getId()).getAllocationCluster());
        List<LoanChangeItem> selected = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class)
                .getSelectedLoanChangeItemByModel(created);
        assertEquals(1, selected.size());
        assertEquals(loan.getId(), selected.get(0).getLoan().getId());
    }
}
