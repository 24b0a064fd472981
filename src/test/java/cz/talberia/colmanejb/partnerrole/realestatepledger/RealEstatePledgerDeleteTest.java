/*
 * Before each test, stores a functional unit, one lot item on it in state CREATED, and two
 * pledgers on that item and unit, also CREATED. The tests run the delete transition of the default
 * state machine either on one pledger or on the lot item, then check what is left in storage. The
 * fields carry this fixture from setUp into the test.
 */
package cz.talberia.colmanejb.partnerrole.realestatepledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** Deleting pledgers and lot items of a functional unit through the default state machine's "delete". */
public class RealEstatePledgerDeleteTest {

    private CrudManager crud;
    private LotREAI lot;
    /**
     * The two saved pledgers in save order. JUnit 4 makes a new instance for each test method, so
     * the list starts empty in every setUp.
     */
    private final List<RealEstatePledger> pledgers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        // nanoTime makes each setup store a different asset id.
        unit.setAssetId("REPD-FU-" + System.nanoTime());
        unit.setCurrency("CZK");
        // The unit is given a saved CollateralSubtypeSettings before the unit itself is saved.
        unit.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        lot = new LotREAI();
        lot.setAsset(unit);
        lot.setState("CREATED");
        // Replaced by the saved instance, which the pledgers below then refer to.
        lot = crud.save(lot, ContainerTestSupport.systemContext());
        for (int i = 0; i < 2; i++) {
            RealEstatePledger pledger = new RealEstatePledger();
            pledger.setRealEstateAssetItem(lot);
            pledger.setFunctionalUnit(unit);
            pledger.setState("CREATED");
            pledgers.add(crud.save(pledger, ContainerTestSupport.systemContext()));
        }
    }

    /**
     * Starts the "delete" transition of wdp/DefaultStateMachine on the entity as the system user,
     * with false as the last argument. The transition is then finished with the same transition
     * context; both calls are made for every delete here.
     */
    private static void delete(AuditedEntity<?> entity) throws Exception {
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance delete = stateMachines.startTransition(entity, "wdp/DefaultStateMachine", "delete", tctx, false);
        stateMachines.finishTransition(delete, tctx);
    }

    @Test
    public void deletingOneOfTwoPledgersLeavesTheOther() throws Exception {
        delete(pledgers.get(0));

        // subList(1, 2) holds only the second pledger. The query must return exactly that list, so
        // the first pledger is gone and the second is kept on the lot.
        assertEquals(pledgers.subList(1, 2), crud.runJPQLQuery(
                "select p from RealEstatePledger p where p.realEstateAssetItem.id = ?1", lot.getId()));
    }

    @Test
    public void deletingALotItemDeletesItsPledgers() throws Exception {
        delete(lot);

        assertNull(crud.find(LotREAI.class, lot.getId()));
        // The second pledger was never deleted on its own, so its absence shows that deleting the
        // lot also deleted its pledgers.
        assertNull(crud.find(RealEstatePledger.class, pledgers.get(1).getId()));
    }
}
