package cz.talberia.colmanejb.valuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/** The valuation's save business method, run by the first transition of the valuation's state machine, as the UI creates a valuation. */
public class ValuationBusinessMethodsTest {

    private static CollateralAsset asset() throws Exception {
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        return ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
    }

    private static Evaluation create(CollateralAsset asset, String currency, String baseValue) throws Exception {
        Evaluation evaluation = new Evaluation();
        evaluation.setCollateralAsset(asset);
        evaluation.setEvaluationType("R1");
        evaluation.setEvaluationCurrency(currency);
        evaluation.setBaseValue(new BigDecimal(baseValue));
        evaluation.setEvaluationFinishedDate(new Date());
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransition first = stateMachines.getStateMachine(evaluation, null).getInitialTransition();
        StateMachineTransitionInstance create = stateMachines.startTransition(evaluation, first.getStateMachineEntityId(), first.getId(), tctx, false);
        return (Evaluation) stateMachines.finishTransition(create, tctx).getEntity();
    }

    @Test
    public void valuationInAnotherCurrencyIsRefusedUntilTheWarningIsAccepted() throws Exception {
        try {
            create(asset(), "EUR", "1000000");
            fail("currency mismatch accepted");
        } catch (Exception e) {
            assertEquals("cscollateral/EMSG448", ContainerTestSupport.causeOf(e, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId());
        }
    }

    @Test
    public void aValuationIsCreatedActiveAndBecomesItsAssetsActualValuationGivingItsBaseValue() throws Exception {
        for (String baseValue : new String[] {"1000000", "2500000"}) {
            CollateralAsset asset = asset();

            Evaluation valuation = create(asset, "CZK", baseValue);

            assertEquals("Active", valuation.getState());
            CollateralAsset stored = ContainerTestSupport.crud().find(CollateralAsset.class, asset.getId());
            assertEquals(valuation.getId(), stored.getActualValuation().getId());
            assertEquals(0, new BigDecimal(baseValue).compareTo(stored.getBaseValue()));
        }
    }
}
