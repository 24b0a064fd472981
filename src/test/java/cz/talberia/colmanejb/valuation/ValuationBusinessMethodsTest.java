package cz.talberia.colmanejb.valuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/** The valuation's save business method, run by the default state machine's "create" transition. */
public class ValuationBusinessMethodsTest {

    private static Evaluation create(String currency) throws Exception {
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Evaluation evaluation = new Evaluation();
        evaluation.setCollateralAsset(ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext()));
        evaluation.setEvaluationType("R1");
        evaluation.setEvaluationCurrency(currency);
        evaluation.setState("Active");
        evaluation.setEvaluationFinishedDate(new Date());
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance create = stateMachines.startTransition(evaluation, "wdp/DefaultStateMachine", "create", tctx, false);
        return (Evaluation) stateMachines.finishTransition(create, tctx).getEntity();
    }

    @Test
    public void valuationInAnotherCurrencyIsRefusedUntilTheWarningIsAccepted() throws Exception {
        try {
            create("EUR");
            fail("currency mismatch accepted");
        } catch (Exception e) {
            assertEquals("cscollateral/EMSG448", ContainerTestSupport.causeOf(e, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId());
        }
    }
}
