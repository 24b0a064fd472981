package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.BasicLoan;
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

    private CrudManager crud;
    private ModelingManager bean;
    private ModelingEntity model;
    private BasicLoan loan;

    @Before
    public void setUp() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        crud = ContainerTestSupport.crud();
        bean = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);
        Person partner = new Person();
        partner.setCluid("MMB-CLUID-" + System.nanoTime());
        model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setState(ModelingEntity.State.CREATED.name());
        model = crud.save(model, ContainerTestSupport.systemContext());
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
        Collateral collateral = collateral(false);

        bean.createConnection(loan, collateral, model, ContainerTestSupport.systemContext());

        ChangeItemManager changeItems = ContainerTestSupport.lookup("ChangeItemManagerBean", ChangeItemManager.class);
        assertEquals(1, changeItems.getRelationChangeItemsByLoanAndCollateral(loan, collateral, model, "created").size());
    }

    @Test
    public void collateralMarkedForTerminationCannotBeConnected() throws Exception {
        try {
            bean.createConnection(loan, collateral(true), model, ContainerTestSupport.systemContext());
            fail("a collateral marked for termination takes no new loan");
        } catch (Exception thrown) {
            assertEquals("cscollateral/collateralIsAlreadyMarkedForTermination",
                    ContainerTestSupport.causeOf(thrown, ValidationException.class).getValidationResults().get(0).getValidationMessageUnivId());
        }
    }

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
