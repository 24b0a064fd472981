package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class ModelValidationBeanTest {

    /** The checks fire rules, which read the caller's context as the request thread carries it. */
    @Before
    public void setContext() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    private static Collateral collateral(CrudManager crud, String state) {
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState(state);
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(asset, ContainerTestSupport.systemContext()));
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }

    @Test
    public void approvedCollateralWithoutLoansProvidersAndDocumentsFailsActivationWhileAnActiveOneNeedsNoCheck() throws Exception {
        ModelValidation bean = ContainerTestSupport.lookup("ModelValidationBean", ModelValidation.class);
        CrudManager crud = ContainerTestSupport.crud();
        Collateral approved = collateral(crud, "approved");
        Collateral activated = collateral(crud, "activated");

        ValidationResult result = bean.createActivationSignalList(Arrays.asList(approved, activated), true);

        assertFalse(result.isValid(true));
        String errors = result.getErrors().stream().map(e -> e.getMessageUniv()).collect(Collectors.joining("|"));
        assertTrue(errors, errors.contains("cscollateral/thereIsNoConnectedLoan"));
        assertTrue(errors, errors.contains("cscollateral/thereIsNoConnectedProvider"));
        assertTrue(result.getValidCollaterals().stream().anyMatch(c -> c.getId().equals(activated.getId())));
        assertFalse(result.getValidCollaterals().stream().anyMatch(c -> c.getId().equals(approved.getId())));
    }
}
