/*
 * Integration tests of model activation and of turning a proposed model into a new one. setUp sets
 * the system context on the thread and saves an approved model of a fresh partner. For each of two
 * active loans it saves its own asset, activated collateral, loan-collateral link and a
 * "selectedLoan" change item, all in one cluster. It then asks the modeling bean to update the
 * model's connected elements. The tests change the model or add a change item and check the bean's
 * answer.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

/** A model of two loans, each secured by an activated collateral of one cluster. */
public class ModelActivationTest {

    private CrudManager crud;
    private ModelingManager bean;
    private ModelingEntity model;
    /**
     * Holds the second collateral built in setUp, the one the termination test changes.
     */
    private Collateral collateral;

    @Before
    public void setUp() throws Exception {
        // Set first, because the bean calls that follow run on this thread.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        crud = ContainerTestSupport.crud();
        bean = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        Person partner = new Person();
        // nanoTime keeps the cluid distinct between runs of setUp.
        partner.setCluid("MAT-CLUID-" + System.nanoTime());
        model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setState("approved");
        model = crud.save(model, ContainerTestSupport.systemContext());
        for (int i = 0; i < 2; i++) {
            BasicLoan loan = new BasicLoan();
            loan.setState("active");
            loan.setAllocationCluster(cluster);
            PartnerLoanRole mainDebtor = new PartnerLoanRole();
            mainDebtor.setPartner(model.getPartner());
            loan.setMainDebtor(mainDebtor);
            loan = crud.save(loan, ContainerTestSupport.systemContext());
            CollateralAsset asset = new CollateralAsset();
            // The asset's subtype settings are saved before the asset, and the asset before the
            // collateral that refers to it.
            asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
            collateral = new Collateral();
            collateral.setState("activated");
            collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
            collateral.setAllocationCluster(cluster);
            collateral = crud.save(collateral, ContainerTestSupport.systemContext());
            LoanCollateralLink link = new LoanCollateralLink();
            link.setLoan(loan);
            link.setCollateral(collateral);
            link.setAllocationCluster(cluster);
            crud.save(link, ContainerTestSupport.systemContext());
            LoanChangeItem selected = new LoanChangeItem();
            selected.setLoan(loan);
            selected.setModel(model);
            selected.setChangeType("selectedLoan");
            crud.save(selected, ContainerTestSupport.systemContext());
        }
        // Runs after both change items are saved, so both selected loans are in place when the
        // connected elements are updated.
        bean.updateConnectedElement(model, ContainerTestSupport.systemContext());
    }

    @Test
    public void collateralSetToMarkedForTerminationInTheModelBlocksActivation() throws Exception {
        // With no collateral change, the model meets the activation precondition; this is the
        // baseline the last assertion is compared against.
        assertTrue(bean.preConditionOfModelActivation(model));
        CollateralChangeItem termination = new CollateralChangeItem();
        termination.setModel(model);
        termination.setCollateral(collateral);
        // A "created" change item that sets the second collateral's state; its field name and new
        // value are set through ContainerTestSupport.with.
        termination.setChangeType("created");
        ContainerTestSupport.with(termination, "fieldName", "state");
        ContainerTestSupport.with(termination, "fieldNewValue", "markedForTermination");
        crud.save(termination, ContainerTestSupport.systemContext());

        assertFalse(bean.preConditionOfModelActivation(model));
    }

    @Test
    public void newModelFromProposedTakesOverTheItemsAndDeletesTheProposedModel() throws Exception {
        // The approved model from setUp is saved again as proposed before the conversion.
        model.setState("proposed");
        model = crud.save(model, ContainerTestSupport.systemContext());

        ModelingEntity newModel = bean.newModelFromProposed(model, ContainerTestSupport.systemContext());

        // The proposed model is gone, and both "selectedLoan" items from setUp are now found under
        // the new model's id.
        assertNull(crud.find(ModelingEntity.class, model.getId()));
        assertEquals(2, crud.runJPQLQuery("select c from LoanChangeItem c where c.model.id = ?1 and c.changeType = ?2", newModel.getId(), "selectedLoan").size());
    }
}
