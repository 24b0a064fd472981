/*
 * Checks which result provider the factory returns: a LegalResultProvider when no model is given
 * and a ModelingResultProvider for a model.
 */
package cz.talberia.colmanejb.allocation.graph;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.LegalResultProvider;
import cz.talberia.colmanapi.allocation.ModelingResultProvider;
import cz.talberia.colmanejb.ContainerTestSupport;

public class ResultProviderFactoryTest {

    @Test
    public void legalResultsWithoutModelingAndModelingResultsWithIt() throws Exception {
        ResultProviderFactory factory = ContainerTestSupport.lookup("ResultProviderFactory", ResultProviderFactory.class);
        // The null is cast to ModelingEntity to stand for the absence of a model.
        assertTrue(factory.getResultProvider((ModelingEntity) null) instanceof LegalResultProvider);
        // A blank, unsaved ModelingEntity is enough to yield the modeling provider.
        assertTrue(factory.getResultProvider(new ModelingEntity()) instanceof ModelingResultProvider);
    }
}
