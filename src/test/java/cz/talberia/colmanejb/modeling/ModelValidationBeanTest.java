/*
 * Integration tests of the model validation bean: one checks activation signals for a list of
 * collaterals, the other runs the checks made before an allocation of a proposed model. Each test
 * runs between setting the system context on the thread and clearing it. The helper saves a
 * collateral in a given state over a financial guarantee asset, with no loan, provider or document
 * attached. The second test builds a chain of cluster, partner, loan, functional unit, collateral,
 * link, shared item and model before validating.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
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
        // Cleared so that a later test on the same thread does not pick up this context.
        MethodExecutionContextTreadLocal.set(null);
    }

    private static Collateral collateral(CrudManager crud, String state) {
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        // The asset's subtype settings are saved first. The asset is then saved and put on the
        // collateral through ContainerTestSupport.with rather than a setter.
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

        // Both collaterals go into one call, so the result must tell them apart.
        ValidationResult result = bean.createActivationSignalList(Arrays.asList(approved, activated), true);

        // The approved collateral has no linked loan and no provider, which makes the whole result
        // invalid.
        assertFalse(result.isValid(true));
        // Messages are joined with "|" so that a failing assertion prints the full list.
        String errors = result.getErrors().stream().map(e -> e.getMessageUniv()).collect(Collectors.joining("|"));
        assertTrue(errors, errors.contains("cscollateral/thereIsNoConnectedLoan"));
        assertTrue(errors, errors.contains("cscollateral/thereIsNoConnectedProvider"));
        // The activated collateral still counts as valid and the approved one does not.
        assertTrue(result.getValidCollaterals().stream().anyMatch(c -> c.getId().equals(activated.getId())));
        assertFalse(result.getValidCollaterals().stream().anyMatch(c -> c.getId().equals(approved.getId())));
    }

    /** A unit's shared item with a limit but no currency is reported for its currency before the allocation runs. */
    @Test
    public void impactedUnitWithALimitButNoCurrencyFailsTheAllocationRunCheck() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // Written out in full, as the type is not imported here.
        hu.appello.webdp.api.businessmethod.MethodExecutionContext ctx = ContainerTestSupport.systemContext();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ctx);
        Person partner = new Person();
        partner.setCluid("MVB-" + System.nanoTime());
        partner = crud.save(partner, ctx);
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        // An active CZK loan with risk value 500 in the cluster, with the partner as its main
        // debtor.
        loan.setRiskValue(new BigDecimal("500"));
        loan.setAllocationCluster(cluster);
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(partner);
        loan.setMainDebtor(mainDebtor);
        loan = crud.save(loan, ctx);
        // The unit is itself the collateral asset: activated, CZK, base value 1000 with no
        // haircut, in the same cluster.
        FunctionalUnit unit = new FunctionalUnit();
        unit.setState("activated");
        unit.setCurrency("CZK");
        unit.setBaseValue(new BigDecimal("1000"));
        unit.setGivenHaircut(BigDecimal.ZERO);
        unit.setAllocationCluster(cluster);
        unit.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ctx));
        unit = crud.save(unit, ctx);
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCurrency("CZK");
        collateral.setCollateralAsset(unit);
        collateral.setAllocationCluster(cluster);
        collateral = crud.save(collateral, ctx);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        link.setAllocationCluster(cluster);
        crud.save(link, ctx);
        // The shared item has a limit of 100 but no currency, and its impact comes from its own
        // unit.
        FunctionalUnitSharedItemsImp shared = new FunctionalUnitSharedItemsImp();
        shared.setLimitValue(new BigDecimal("100"));
        shared.setFunctionalUnit(unit);
        shared.setImpactFrom(unit);
        shared = crud.save(shared, ctx);
        ModelingEntity model = new ModelingEntity();
        model.setPartner(partner);
        model.setState(ModelingEntity.State.proposed.name());
        model = crud.save(model, ctx);
        LoanChangeItem selected = new LoanChangeItem();
        selected.setLoan(loan);
        selected.setModel(model);
        selected.setChangeType("selectedLoan");
        crud.save(selected, ctx);
        // Connected elements are refreshed only after the selected-loan item is saved.
        ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class).updateConnectedElement(model, ctx);

        ValidationResult result = ContainerTestSupport.lookup("ModelValidationBean", ModelValidation.class).validateAllocationRun(model);

        // Copied to a local because shared is reassigned above and so cannot be used inside the
        // lambda.
        Long sharedId = shared.getId();
        String fields = result.getErrors().stream().filter(e -> sharedId.equals(e.getEntityId()))
                .map(e -> e.getFieldName()).collect(Collectors.joining("|"));
        // The missing currency is reported for the shared item, while its limit of 100 raises no
        // error.
        assertTrue(fields, fields.contains("currency"));
        assertFalse(fields, fields.contains("limitValue"));
    }
}
