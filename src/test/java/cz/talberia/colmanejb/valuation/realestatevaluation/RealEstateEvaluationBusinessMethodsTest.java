package cz.talberia.colmanejb.valuation.realestatevaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.model.validation.ValidationException;

/** The real estate valuation's "unlinkREValuation" operation, found as the function executor finds it. */
public class RealEstateEvaluationBusinessMethodsTest {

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
            return null;
        } catch (Exception e) {
            return ContainerTestSupport.causeOf(e, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId();
        }
    }

    @Test
    public void anHValuationOrOneThatLeavesNoValidValuationIsNotUnlinked() throws Exception {
        assertEquals("cscollateral/cannotDeleteHValuationErrMsg", unlinkRefusal("H2", "Active"));
        assertEquals("cscollateral/valuationDeleteErrMsg", unlinkRefusal("T1", "Inactive"));
    }
}
