/*
 * Local EJB contract that returns the ModelingFilter stored for a given ModelingEntity.
 */
package cz.talberia.colmanapi.modeling.filter;

import cz.talberia.colman.model.filter.ModelingFilter;
import cz.talberia.colman.model.modeling.ModelingEntity;

import javax.ejb.Local;

/**
 * Business interface of {@code ModelingFilterManagerBean}.
 */
@Local
public interface ModelingFilterManager {

    ModelingFilter findModelingFilter(ModelingEntity modelingEntity);
}
