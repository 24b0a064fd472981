package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class ChangeItemManagerBeanTest {

    @Test
    public void loanChangeItemIsCreatedOncePerModelLoanAndType() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid("CIM-CLUID-1");
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model = crud.save(model, ContainerTestSupport.systemContext());
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        ChangeItemManager bean = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class);

        LoanChangeItem created = (LoanChangeItem) bean.createLoanChangeItem(model, loan, "new", ContainerTestSupport.systemContext());

        assertNull(bean.createLoanChangeItem(model, loan, "new", ContainerTestSupport.systemContext()));
        List<LoanChangeItem> items = bean.getChangeItemByElementAndModel(loan, model, "new", "deleted");
        assertEquals(1, items.size());
        assertEquals(created.getId(), items.get(0).getId());
        assertEquals(1, bean.getNewLoanChangeItemByModel(model).size());
        assertEquals(0, bean.getChangeItemByElementAndModel(loan, model, "deleted").size());
    }
}
