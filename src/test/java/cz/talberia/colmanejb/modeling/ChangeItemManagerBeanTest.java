/*
 * Integration tests of the change-item bean as the container serves it. Each test first persists
 * its partner, models, loans or collaterals through the crud manager with the system context. It
 * then calls the bean and checks the result with the bean's own lookups or a JPQL count. The first
 * test covers duplicate creation of a loan change item and the lookups by element, model and
 * change type. The second covers a change saved in a proposed model being carried to the partner's
 * created model, with two helpers building saved models and unsaved collateral change items.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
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
        // The partner is saved before the model that points to it, and the copy returned by save
        // is the one set on the model.
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model = crud.save(model, ContainerTestSupport.systemContext());
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        ChangeItemManager bean = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class);

        LoanChangeItem created = (LoanChangeItem) bean.createLoanChangeItem(model, loan, "new", ContainerTestSupport.systemContext());

        // A second request for the same model, loan and type "new" returns null instead of a
        // second item, and the count below confirms only one exists.
        assertNull(bean.createLoanChangeItem(model, loan, "new", ContainerTestSupport.systemContext()));
        // The listed types act as alternatives: the single "new" item is found although "deleted"
        // is listed too.
        List<LoanChangeItem> items = bean.getChangeItemByElementAndModel(loan, model, "new", "deleted");
        assertEquals(1, items.size());
        assertEquals(created.getId(), items.get(0).getId());
        assertEquals(1, bean.getNewLoanChangeItemByModel(model).size());
        // Asking for "deleted" alone finds nothing, so the lookup filters by change type and not
        // just by loan and model.
        assertEquals(0, bean.getChangeItemByElementAndModel(loan, model, "deleted").size());
    }

    /** A proposed model's change of a collateral's state reaches the partner's created model that already changes another field of it. */
    @Test
    public void collateralChangeOfAnotherFieldIsCopiedToTheModelBehind() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid("CIM-CLUID-2");
        partner = crud.save(partner, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        ModelingEntity proposed = model(crud, partner, ModelingEntity.State.proposed);
        ModelingEntity created = model(crud, partner, ModelingEntity.State.CREATED);
        // The created model's existing item is saved straight through the crud manager, not the
        // bean, and it changes "currency" rather than "state".
        crud.save(collateralChange(created, collateral, "currency", "EUR"), ContainerTestSupport.systemContext());

        ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class)
                .save(collateralChange(proposed, collateral, "state", "markedForTermination"), ContainerTestSupport.systemContext());

        // Exactly one "state" item in the created model, which is the copy of the proposed model's
        // change.
        assertEquals(1L, (long) crud.<Long>runJPQLQuery("select count(i) from CollateralChangeItem i where i.model.id = ?1 and i.fieldName = 'state'",
                created.getId()).get(0));
    }

    private static ModelingEntity model(CrudManager crud, Person partner, ModelingEntity.State state) {
        ModelingEntity model = new ModelingEntity();
        model.setPartner(partner);
        model.setState(state.name());
        return crud.save(model, ContainerTestSupport.systemContext());
    }

    /**
     * Builds an unsaved item of type "modified"; field name and new value are set through
     * ContainerTestSupport.with, and the item returned by the last call is handed back.
     */
    private static CollateralChangeItem collateralChange(ModelingEntity model, Collateral collateral, String fieldName, String fieldNewValue) {
        CollateralChangeItem item = new CollateralChangeItem();
        item.setModel(model);
        item.setCollateral(collateral);
        item.setChangeType("modified");
        ContainerTestSupport.with(item, "fieldName", fieldName);
        return ContainerTestSupport.with(item, "fieldNewValue", fieldNewValue);
    }
}
