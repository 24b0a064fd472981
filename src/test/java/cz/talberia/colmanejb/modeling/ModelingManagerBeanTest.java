/*
 * Exercises the modeling manager bean in the test container. setUp runs before each test and
 * stores three things under the system context: a partner with a fresh cluid, a model in state
 * CREATED for that partner, and a loan whose main debtor is that partner. The tests then call
 * createConnection, updateConnectedElement, createNewModel and discardProposedModel. They check
 * the outcome through the change-item manager, through a ValidationException found in the cause
 * chain, or through JPQL counts. tearDown clears the thread-local context so the next test on the
 * same thread starts without it.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;

public class ModelingManagerBeanTest {

    /**
     * Set anew in setUp for each test, so tests share no stored fixture instances.
     */
    private CrudManager crud;
    private ModelingManager bean;
    private ModelingEntity model;
    private BasicLoan loan;

    @Before
    public void setUp() throws Exception {
        // The context is placed in the thread-local before any crud save or bean lookup in setUp,
        // so every container call below runs with the system context set.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        crud = ContainerTestSupport.crud();
        bean = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);
        Person partner = new Person();
        // The System.nanoTime suffix gives each setUp a cluid it has not used before, so repeated
        // runs against the same store do not save two partners with one cluid.
        partner.setCluid("MMB-CLUID-" + System.nanoTime());
        model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setState(ModelingEntity.State.CREATED.name());
        // Reassigned to the instance returned by save, so later calls and getPartner use the
        // stored model rather than the unsaved one.
        model = crud.save(model, ContainerTestSupport.systemContext());
        // The role ties the loan's main debtor to the model's partner, so the loan belongs to the
        // model's client.
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(model.getPartner());
        loan = new BasicLoan();
        loan.setMainDebtor(mainDebtor);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
    }

    @After
    public void tearDown() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void connectingALoanToACollateralRecordsACreatedRelationInTheModel() throws Exception {
        // Passing false gives a collateral that is not marked for termination, which is the case
        // createConnection accepts.
        Collateral collateral = collateral(false);

        bean.createConnection(loan, collateral, model, ContainerTestSupport.systemContext());

        ChangeItemManager changeItems = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class);
        // Exactly one relation change item with type "created" must exist for this loan,
        // collateral and model after one createConnection call.
        assertEquals(1, changeItems.getRelationChangeItemsByLoanAndCollateral(loan, collateral, model, "created").size());
    }

    @Test
    public void collateralMarkedForTerminationCannotBeConnected() throws Exception {
        // fail throws an AssertionError, which is not an Exception, so the catch below does not
        // swallow it: if createConnection returns normally, the test fails.
        try {
            bean.createConnection(loan, collateral(true), model, ContainerTestSupport.systemContext());
            fail("a collateral marked for termination takes no new loan");
        } catch (Exception thrown) {
            // causeOf walks the thrown chain to the ValidationException, and the first validation
            // result must carry this message id.
            assertEquals("cscollateral/collateralIsAlreadyMarkedForTermination",
                    ContainerTestSupport.causeOf(thrown, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId());
        }
    }

    /** Discarding a proposed model leaves the partner's other model, made from it by createNewModel, with its items and relations. */
    @Test
    public void discardingAProposedModelLeavesThePartnersOtherModelWhole() throws Exception {
        // A second model for the same partner, in state proposed; it is the model that later gets
        // discarded.
        ModelingEntity proposed = new ModelingEntity();
        proposed.setPartner(model.getPartner());
        proposed.setState(ModelingEntity.State.proposed.name());
        proposed = crud.save(proposed, ContainerTestSupport.systemContext());
        // Deletes the setUp model so the partner is left with the proposed one; the in-memory
        // model still supplies getPartner below.
        crud.delete(model, ContainerTestSupport.systemContext());
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(model.getPartner());
        BasicLoan second = new BasicLoan();
        second.setMainDebtor(mainDebtor);
        second = crud.save(second, ContainerTestSupport.systemContext());
        // Both loans get a "selectedLoan" change item in the proposed model, one item per loan.
        for (BasicLoan selected : new BasicLoan[] {loan, second}) {
            LoanChangeItem item = new LoanChangeItem();
            item.setLoan(selected);
            item.setModel(proposed);
            item.setChangeType("selectedLoan");
            crud.save(item, ContainerTestSupport.systemContext());
        }
        // Called after the selected-loan items are stored, so the bean sees both loans in the
        // proposed model.
        bean.updateConnectedElement(proposed, ContainerTestSupport.systemContext());
        // Builds an activated asset with collateral code RE01, currency CZK and its settings saved
        // first, then connects it to the second loan inside the proposed model.
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setCollateralCode("RE01");
        CollateralAsset asset = new CollateralAsset();
        asset.setState("activated");
        asset.setCollateralDescriptorId("cscollateral/Collateral");
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        bean.createConnection(second, crud.save(asset, ContainerTestSupport.systemContext()), proposed, ContainerTestSupport.systemContext());
        // Builds the partner's other model; its item and relation counts are read here, before the
        // discard, so they can be compared afterwards.
        ModelingEntity other = bean.createNewModel(model.getPartner(), ContainerTestSupport.systemContext());
        long items = count("select count(i) from ChangeItem i where i.model.id = ?1", other.getId());
        long relations = count("select count(r) from ModelingElementRelation r where r.modelingEntity.id = ?1", other.getId());
        // The discard runs in an explicit JTA transaction taken from the OpenEJB system instance.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

        tx.begin();
        try {
            // The proposed model is fetched again so the bean gets the stored state, including the
            // items and relations added after it was first saved.
            bean.discardProposedModel(crud.find(ModelingEntity.class, proposed.getId()), ContainerTestSupport.systemContext());
            tx.commit();
        } finally {
            // After a successful commit the status is STATUS_NO_TRANSACTION and nothing is rolled
            // back; if discard or commit threw, the still-open transaction is rolled back before
            // the exception leaves.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        assertEquals(null, crud.find(ModelingEntity.class, proposed.getId()));
        // The other model must have held four change items before the discard; the next two
        // assertions require the same item and relation counts afterwards.
        assertEquals(4, items);
        assertEquals(items, count("select count(i) from ChangeItem i where i.model.id = ?1", other.getId()));
        assertEquals(relations, count("select count(r) from ModelingElementRelation r where r.modelingEntity.id = ?1", other.getId()));
    }

    /**
     * Runs a JPQL count query with positional parameters (?1, ...) and returns the single Long in
     * the first row.
     */
    private long count(String jpql, Object... parameters) {
        return crud.<Long>runJPQLQuery(jpql, parameters).get(0);
    }

    /**
     * Saves the subtype settings first, then the asset, then the collateral, because each
     * references the saved instance of the one before; every collateral is non-syndicated with a
     * CZK asset.
     */
    private Collateral collateral(boolean markedForTermination) {
        Collateral collateral = new Collateral();
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        collateral.setMarkedForTermination(markedForTermination);
        collateral.setSyndicatedLoan(false);
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }
}
