/*
 * Stores two models and a filter for only one of them. findModelingFilter must return that filter
 * for its own model and null for the other.
 */
package cz.talberia.colmanejb.modeling.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.filter.ModelingFilter;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.filter.ModelingFilterManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class ModelingFilterManagerBeanTest {

    @Test
    public void findsTheFilterOfItsModelingEntityOnly() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // The second model has no filter, which is the empty case.
        ModelingEntity model = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        ModelingEntity other = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        ModelingFilter filter = new ModelingFilter();
        filter.setModelingEntity(model);
        filter = crud.save(filter, ContainerTestSupport.systemContext());
        ModelingFilterManager bean = ContainerTestSupport.lookup("ModelingFilterManagerBean", ModelingFilterManager.class);

        // The ids are compared because the found filter is loaded separately from the instance
        // that was saved.
        assertEquals(filter.getId(), bean.findModelingFilter(model).getId());
        assertNull(bean.findModelingFilter(other));
    }
}
