/*
 * Runs a code-table mapping through its whole life using the state machine, not the manager's save
 * method. A mapping is built field by field and created with the "create" transition of
 * "wdp/DefaultStateMachine". It is then looked up in both directions through CodeTableMapManager
 * and removed with the "delete" transition. The checks after deletion cover both the stored row
 * and the manager's lookups, so deleting only one of them fails the test.
 */
package cz.talberia.colmanejb.codetablemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The mapping's save and delete business methods, run by the default state machine's transitions. */
public class CodeTableMapBusinessMethodsTest {

    @Test
    public void createdMappingAnswersAndTheDeleteTransitionDropsItFromTheCaches() throws Exception {
        CodeTableMapManager manager = ContainerTestSupport.lookup("CodeTableMapManagerBean", CodeTableMapManager.class);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        // One context, acting as the system user, is passed to both the start and the finish of
        // each transition.
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        CodeTableMap map = new CodeTableMap();
        ContainerTestSupport.with(map, "system", "ESB");
        ContainerTestSupport.with(map, "codeTableCode", "T6_LEGAL_FORM");
        ContainerTestSupport.with(map, "codeTableItemName", "SRO");
        ContainerTestSupport.with(map, "mappedValue", "112");
        // Both primary flags are on, as in the manager tests where lookups in both directions
        // succeed.
        ContainerTestSupport.with(map, "isPrimaryIn", true);
        ContainerTestSupport.with(map, "isPrimaryOut", true);

        StateMachineTransitionInstance create = stateMachines.startTransition(map, "wdp/DefaultStateMachine", "create", tctx, false);
        // The entity from the finished transition, not the local map, is used from here on,
        // because its id is read by the final find.
        CodeTableMap created = (CodeTableMap) stateMachines.finishTransition(create, tctx).getEntity();

        // The item name SRO gives 112 outward, and 112 gives SRO back.
        assertEquals("112", manager.getMappedValue("ESB", "T6_LEGAL_FORM", "SRO"));
        assertEquals("SRO", manager.getCodeTableItemName("ESB", "T6_LEGAL_FORM", "112"));

        // The delete transition starts from the created entity, not from the unsaved map.
        StateMachineTransitionInstance delete = stateMachines.startTransition(created, "wdp/DefaultStateMachine", "delete", tctx, false);
        stateMachines.finishTransition(delete, tctx);

        assertNull(ContainerTestSupport.crud().find(CodeTableMap.class, created.getId()));
        // The lookups must also answer null, so any answer the manager keeps for this mapping has
        // to go when the row is deleted.
        assertNull(manager.getMappedValue("ESB", "T6_LEGAL_FORM", "SRO"));
        assertNull(manager.getCodeTableItemName("ESB", "T6_LEGAL_FORM", "112"));
    }
}
