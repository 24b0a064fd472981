/*
 * Container tests that create valuations as the valuation screen does: an Evaluation is filled in,
 * then the initial transition of its state machine is started and finished as the system user.
 * asset() gives each test a fresh CZK financial guarantee asset, and create() returns the entity
 * saved by the transition. The tests check three things: a valuation currency that differs from
 * the asset currency is refused, a new valuation ends up Active and becomes its asset's actual
 * valuation, and a low first valuation of a linked movable asset, committed in a transaction begun
 * by the test, leaves task notification 1537.
 */
package cz.talberia.colmanejb.valuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/** The valuation's save business method, run by the first transition of the valuation's state machine, as the UI creates a valuation. */
public class ValuationBusinessMethodsTest {

    /**
     * Each call saves a new subtype settings row and a new asset, so no test sees another test's
     * valuations. The asset currency CZK is what the valuation currencies passed to create() are
     * compared against.
     */
    private static CollateralAsset asset() throws Exception {
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        // The settings are saved first so the asset refers to a stored row.
        asset.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        return ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
    }

    /** A valuation created by the valuation screen: its machine's first transition. */
    public static Evaluation create(CollateralAsset asset, String currency, String baseValue) throws Exception {
        Evaluation evaluation = new Evaluation();
        evaluation.setCollateralAsset(asset);
        evaluation.setEvaluationType("R1");
        evaluation.setEvaluationCurrency(currency);
        // The base value comes in as a string and is parsed exactly, so "2500000" gives a
        // BigDecimal of scale 0.
        evaluation.setBaseValue(new BigDecimal(baseValue));
        evaluation.setEvaluationFinishedDate(new Date());
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        // The machine is resolved for the not yet saved evaluation, and its initial transition is
        // the one that brings a new valuation into existence.
        StateMachineTransition first = stateMachines.getStateMachine(evaluation, null).getInitialTransition();
        // Starting opens a transition instance for the entity. Finishing it runs the transition,
        // and its result carries the saved evaluation, which is cast back because getEntity is not
        // typed to Evaluation.
        StateMachineTransitionInstance create = stateMachines.startTransition(evaluation, first.getStateMachineEntityId(), first.getId(), tctx, false);
        return (Evaluation) stateMachines.finishTransition(create, tctx).getEntity();
    }

    @Test
    public void valuationInAnotherCurrencyIsRefusedUntilTheWarningIsAccepted() throws Exception {
        // The asset is in CZK and the valuation in EUR.
        try {
            create(asset(), "EUR", "1000000");
            // fail throws an AssertionError, which is an Error and not an Exception, so it passes
            // the catch below and fails the test instead of being swallowed.
            fail("currency mismatch accepted");
        } catch (Exception e) {
            // causeOf takes the ValidationException out of whatever the container wraps it in.
            // Only the message id of the first validation result is compared.
            assertEquals("cscollateral/EMSG448", ContainerTestSupport.causeOf(e, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId());
        }
    }

    @Test
    public void aValuationIsCreatedActiveAndBecomesItsAssetsActualValuationGivingItsBaseValue() throws Exception {
        // Two base values, each on a new asset, so the second pass cannot pass on the first pass's
        // actual valuation.
        for (String baseValue : new String[] {"1000000", "2500000"}) {
            CollateralAsset asset = asset();

            Evaluation valuation = create(asset, "CZK", baseValue);

            assertEquals("Active", valuation.getState());
            // The asset is read back by id because the local object was returned by save before
            // the valuation existed and does not show the link.
            CollateralAsset stored = ContainerTestSupport.crud().find(CollateralAsset.class, asset.getId());
            assertEquals(valuation.getId(), stored.getActualValuation().getId());
            // compareTo ignores scale: 2500000 and 2500000.00 compare as 0, while equals would
            // report them different.
            assertEquals(0, new BigDecimal(baseValue).compareTo(stored.getBaseValue()));
        }
    }

    @Test
    public void aFirstMovableValuationMoreThanTheSeededDifferenceBelowTheModellingBaseValueGivesNotification1537() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        MovableAsset asset = new MovableAsset();
        asset.setCurrency("CZK");
        // The valuation created below is 140000, which is 60000 (30 %) under this modelling base
        // value of 200000.
        asset.setModelingBaseValue(new BigDecimal("200000"));
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Collateral pledge = new Collateral();
        // The pledge is given state "activated" and a loan in state "active", so the asset is
        // reached from a running loan.
        pledge.setState("activated");
        pledge.setSyndicatedLoan(false);
        // The helper sets the pledge's collateralAsset by name, to the saved movable asset.
        ContainerTestSupport.with(pledge, "collateralAsset", crud.save(asset, ContainerTestSupport.systemContext()));
        Loan loan = new Loan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setMainDebtor(new PartnerLoanRole());
        // a client of the CRM, whose data the notification reads
        loan.getMainDebtor().setPartner(ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).getPartner("2002",
                ContainerTestSupport.systemContext(), false));
        LoanCollateralLink link = new LoanCollateralLink();
        // The loan and the pledge are saved before the link that joins them, so the link refers to
        // stored rows.
        link.setLoan(crud.save(loan, ContainerTestSupport.systemContext()));
        link.setCollateral(crud.save(pledge, ContainerTestSupport.systemContext()));
        // The asset id is read back through the saved link, so it is the id the whole saved graph
        // points at.
        Long id = crud.save(link, ContainerTestSupport.systemContext()).getCollateral().getCollateralAsset().getId();
        // in the transaction of the host, as the valuation screen creates it
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            // The asset is reloaded by id inside the open transaction.
            create(crud.find(CollateralAsset.class, id), "CZK", "140000");
            tx.commit();
        } finally {
            // After a successful commit the status is STATUS_NO_TRANSACTION and nothing is undone.
            // If create or commit throws, the transaction is still bound to the thread and is
            // rolled back so that later tests do not run inside it.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        // distinct folds repeated notifications into one row, so the list equals ["1537"] when at
        // least one exists and is empty when none does.
        assertEquals(Arrays.asList("1537"), crud.runJPQLQuery("select distinct n.eventId from TaskNotification n where n.asset.id = ?1 and n.eventId = ?2",
                id, "1537"));
    }
}
