/*
 * Runs the unlinkREValuation business method, obtained through BusinessMethods.find, on real
 * estate valuations. Some valuations are saved with a chosen type and state; others are brought to
 * Active through their state machine's initial transition. Refusals are identified by the message
 * id of the first validation result in the thrown ValidationException. The successful unlink runs
 * inside a JTA transaction that the test begins itself. Afterwards the valuation and its unit are
 * read back by id to see the Inactive state and the cleared actual valuation.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/**
 * The real estate valuation's "unlinkREValuation" operation, found as the function executor finds it, on valuations stored
 * as they are or created as the UI creates them (the first transition of the valuation's state machine).
 */
public class RealEstateEvaluationBusinessMethodsTest {

    /**
     * Saves a valuation of the given type and state on a fresh unit, runs the unlink and returns
     * the refusal's message id. The test fails if the call returns normally.
     */
    private static String unlinkRefusal(String type, String state) throws Exception {
        RealEstateEvaluation valuation = new RealEstateEvaluation();
        valuation.setCollateralAsset(ContainerTestSupport.crud().save(new FunctionalUnit(), ContainerTestSupport.systemContext()));
        valuation.setEvaluationType(type);
        valuation.setState(state);
        valuation = ContainerTestSupport.crud().save(valuation, ContainerTestSupport.systemContext());
        try {
            BusinessMethods.<RealEstateEvaluation, RealEstateEvaluation>find(RealEstateEvaluation.class, "unlinkREValuation")
                    .execute(valuation, ContainerTestSupport.systemContext());
            fail("unlink of " + type + " accepted");
            // Never reached, because fail throws an AssertionError, which the catch below does not
            // take since it is not an Exception.
            return null;
        } catch (Exception e) {
            // causeOf is asked for the ValidationException under the caught exception, and only
            // the first validation result is read.
            return ContainerTestSupport.causeOf(e, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId();
        }
    }

    @Test
    public void anHValuationOrOneThatLeavesNoValidValuationIsNotUnlinked() throws Exception {
        // An H2 valuation is refused even while Active. A T1 valuation in state Inactive is
        // refused with a different message.
        assertEquals("cscollateral/cannotDeleteHValuationErrMsg", unlinkRefusal("H2", "Active"));
        assertEquals("cscollateral/valuationDeleteErrMsg", unlinkRefusal("T1", "Inactive"));
    }

    @Test
    public void aValuationCreatedAsTheUiCreatesItIsUnlinkedAndLeavesItsUnitWithoutAValuation() throws Exception {
        // The whole create, transition and unlink flow repeats on fresh entities for each base
        // value.
        for (String baseValue : new String[] {"3000000", "4500000"}) {
            FunctionalUnit unit = new FunctionalUnit();
            unit.setCurrency("CZK");
            // Unlike the entities in unlinkRefusal, this unit gets a currency and saved subtype
            // settings, and the valuation gets a currency, base value and finish date before its
            // transition runs.
            unit.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
            RealEstateEvaluation valuation = new RealEstateEvaluation();
            valuation.setCollateralAsset(ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext()));
            valuation.setEvaluationType("R1");
            valuation.setEvaluationCurrency("CZK");
            valuation.setBaseValue(new BigDecimal(baseValue));
            valuation.setEvaluationFinishedDate(new Date());
            StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
            TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
            // The state machine is resolved for this valuation, and its initial transition is
            // started and then finished as the system user. The entity returned by the finish is
            // the valuation going forward.
            StateMachineTransition first = stateMachines.getStateMachine(valuation, null).getInitialTransition();
            valuation = (RealEstateEvaluation) stateMachines.finishTransition(
                    stateMachines.startTransition(valuation, first.getStateMachineEntityId(), first.getId(), tctx, false), tctx).getEntity();
            assertEquals("Active", valuation.getState());

            // the host runs the operation in its transaction
            TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
            tx.begin();
            try {
                BusinessMethods.<RealEstateEvaluation, RealEstateEvaluation>find(RealEstateEvaluation.class, "unlinkREValuation")
                        .execute(ContainerTestSupport.crud().find(RealEstateEvaluation.class, valuation.getId()), ContainerTestSupport.systemContext());
                tx.commit();
            } finally {
                // After a successful commit, no transaction remains and nothing is done here. If
                // execute or commit threw while a transaction was still associated, it is rolled
                // back so the next iteration does not run inside it.
                if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                    tx.rollback();
                }
            }

            // Both reads come after the commit, so they see what the unlink stored.
            assertEquals("Inactive", ContainerTestSupport.crud().find(RealEstateEvaluation.class, valuation.getId()).getState());
            assertNull(ContainerTestSupport.crud().find(FunctionalUnit.class, unit.getId()).getActualValuation());
        }
    }
}
