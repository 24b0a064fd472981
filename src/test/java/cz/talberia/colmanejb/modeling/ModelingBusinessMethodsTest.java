package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

/** The modeling's business methods as the state machine's function executor finds and runs them. */
public class ModelingBusinessMethodsTest {

    @Test
    public void requestForApprovalWritesAStatusChangeIntoTheModelHistory() throws Exception {
        ModelingEntity model = new ModelingEntity();
        model.setModelName("Model A");
        model.setState(ModelingEntity.State.proposed.name());
        model = ContainerTestSupport.crud().save(model, ContainerTestSupport.systemContext());
        WebdpBusinessMethod<Object, Object> method = BusinessMethods.find(ModelingEntity.class, "createModelingHistoryRequestForApprovalTransition");

        method.execute(model, ContainerTestSupport.systemContext());

        assertEquals(1, ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class).fetchModelingHistoryOrderedByDate(model).size());
        List<Object[]> history = ContainerTestSupport.crud().runJPQLQuery(
                "select h.action, h.entity, h.modelingEntityState, h.description from ModelingHistory h where h.modelingEntity.id = ?1", model.getId());
        assertArrayEquals(new Object[] {"MODEL_STATUS_CHANGE", "MODEL", "proposed",
                "The state was changed from: CREATED to: proposed for model: Model A"}, history.get(0));
    }
}
