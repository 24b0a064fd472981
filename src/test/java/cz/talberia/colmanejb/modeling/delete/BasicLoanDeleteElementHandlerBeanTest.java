/*
 * Saves a model and a loan linked by a change item of type "new", then calls the loan delete
 * handler on that loan. The loan must no longer be found afterwards. The system context is set
 * before the test and cleared after it.
 */
package cz.talberia.colmanejb.modeling.delete;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.delete.BasicLoanDeleteElementHandler;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class BasicLoanDeleteElementHandlerBeanTest {

    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void loanNewInTheModelIsDeletedOutright() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        ModelingEntity model = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        LoanChangeItem item = new LoanChangeItem();
        // The change type "new" marks the loan as created inside this model, which is the case
        // where the handler removes the loan itself.
        item.setChangeType("new");
        item.setLoan(loan);
        item.setModel(model);
        crud.save(item, ContainerTestSupport.systemContext());
        BasicLoanDeleteElementHandler handler = ContainerTestSupport.lookup("BasicLoanDeleteElementHandlerBean", BasicLoanDeleteElementHandler.class);

        // The handler is given the loan and the model it belongs to; it returns nothing that the
        // test checks.
        handler.deleteElement(loan, model, ContainerTestSupport.systemContext());

        // Looked up by id after the call, the loan must be absent from the store.
        assertNull(crud.find(BasicLoan.class, loan.getId()));
    }
}
