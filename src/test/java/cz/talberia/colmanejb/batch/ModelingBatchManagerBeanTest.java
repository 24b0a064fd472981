/*
 * Builds a modeling entity tied to a freshly saved partner, runs the recalculation task on it by
 * id and checks the stored row for the RECALCULATED flag.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.batch.ModelingBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class ModelingBatchManagerBeanTest {

    @Test
    public void recalculatedModelIsStoredWithItsFlag() throws Exception {
        ModelingBatchManager bean = ContainerTestSupport.lookup("ModelingBatchManagerBean", ModelingBatchManager.class);
        Partner client = new Partner();
        client.setCluid("T3-MODEL-CLIENT");
        ModelingEntity model = new ModelingEntity();
        // The partner is saved first, so the model refers to a stored partner when the model
        // itself is saved.
        model.setPartner(ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext()));
        model = ContainerTestSupport.crud().save(model, ContainerTestSupport.systemContext());

        // The task receives only the id and a context, so the assert must reload the entity to see
        // its result.
        bean.doModelingRecalcProcessTask(model.getId(), ContainerTestSupport.systemContext());

        ModelingEntity stored = ContainerTestSupport.crud().find(ModelingEntity.class, model.getId());
        assertTrue(stored.getProcessingFlags().contains("RECALCULATED"));
    }
}
