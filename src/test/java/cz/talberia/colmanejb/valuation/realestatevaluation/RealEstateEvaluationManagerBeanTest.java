/*
 * Smoke test: the bean is looked up by name as its own class, its init runs without throwing, and
 * the container lists it among deployed beans.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;

public class RealEstateEvaluationManagerBeanTest {

    @Test
    public void deploysAndAnswers() throws Exception {
        RealEstateEvaluationManagerBean bean = ContainerTestSupport.lookup("RealEstateEvaluationManagerBean",
                RealEstateEvaluationManagerBean.class);
        assertNotNull(bean);
        bean.init();
        assertTrue(ColmanContainer.deployedBeans().containsKey("RealEstateEvaluationManagerBean"));
    }
}
