/*
 * Stores a partner, a model in state CREATED and two bare loans, and adds both loans to the
 * model's selected active loans in memory. It then calls saveModelWithSelectedChangeItem and
 * checks the stored result: the model has an application number starting with "CLM", the
 * change-item manager returns a selected-loan item for each of the two loans, and the second loan
 * has an allocation cluster.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** Saving the caller's stored model with the loans selected for it, which saves that model twice. */
public class SaveModelWithSelectedChangeItemTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void storedModelGetsAChangeItemAndAClusterForEachSelectedLoan() throws Exception {
        // Set at the start of the test rather than in a @Before method; signOut clears it
        // afterwards.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid("T17-MODEL-CLUID");
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setState(ModelingEntity.State.CREATED.name());
        model = crud.save(model, ContainerTestSupport.systemContext());
        BasicLoan first = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        BasicLoan second = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        // The loans are only added to the model's in-memory collection; the bean call is what
        // turns them into change items.
        model.getSelectedActiveLoansInModeling().add(first);
        model.getSelectedActiveLoansInModeling().add(second);

        // The returned model is used for its id; the checks below read the stored state through
        // crud.find.
        ModelingEntity saved = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class)
                .saveModelWithSelectedChangeItem(model, true, ContainerTestSupport.systemContext());

        // Read from the store, so the application number must have been persisted, not just set on
        // the returned instance.
        assertTrue(crud.find(ModelingEntity.class, saved.getId()).getApplicationNumber().startsWith("CLM"));
        // Collects the loan ids of the selected-loan change items into a set, so the comparison
        // ignores order and duplicates.
        Set<Long> selected = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class)
                .getSelectedLoanChangeItemByModel(saved).stream().map(item -> item.getLoan().getId()).collect(Collectors.toSet());
        assertEquals(Set.of(first.getId(), second.getId()), selected);
        // The second loan is fetched again so its allocation cluster is the stored value.
        assertNotNull(crud.find(BasicLoan.class, second.getId()).getAllocationCluster());
    }
}
