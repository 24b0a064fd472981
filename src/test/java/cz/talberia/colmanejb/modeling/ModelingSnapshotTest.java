/*
 * Builds a proposed model for a newly stored partner and takes a snapshot of it through the
 * modeling manager. It then reads back the last snapshot of that model and checks three things:
 * the stored state code, non-empty stored content, and a graph parsed back with no nodes.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingSnapshots;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** A model's snapshot: its graph as XML and its collateral overview sheet, stored and read back. */
public class ModelingSnapshotTest {

    @After
    public void signOut() {
        // Clears the thread-local context after the test even when an assertion failed.
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void snapshotOfAProposedModelIsStoredWholeAndItsGraphIsReadBack() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        ModelingManager bean = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);
        Person partner = new Person();
        // A fixed cluid, unlike the nanoTime-based one in the manager test.
        partner.setCluid("T17-SNAPSHOT-CLUID");
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setState(ModelingEntity.State.proposed.name());
        model = crud.save(model, ContainerTestSupport.systemContext());

        // The snapshot is taken from the saved model, so it carries the model's id and state.
        bean.createSnapshotByModelingEntity(model, ContainerTestSupport.systemContext());

        ModelingSnapshots snapshot = bean.getLastSnapshotByModel(model);
        // A model in state proposed is stored with the state code "PROP".
        assertEquals("PROP", snapshot.getModelingState());
        // cosContent is read by field name through ContainerTestSupport.field and must hold at
        // least one byte.
        assertTrue(((byte[]) ContainerTestSupport.field(snapshot, "cosContent")).length > 0);
        SnapshotGraph graph = bean.getSnapshotGraph(snapshot);
        assertNotNull(graph);
        // The model has no loans, collaterals or assets attached, so its graph has zero nodes.
        assertEquals(0, graph.getNodeCount());
    }
}
