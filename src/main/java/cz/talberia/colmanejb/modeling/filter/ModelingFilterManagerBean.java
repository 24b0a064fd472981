/*
 * Looks up the filter attached to a modeling entity with one JPQL query, through the query helper
 * this stateless bean inherits from AbstractManager.
 */
package cz.talberia.colmanejb.modeling.filter;

import cz.talberia.colman.model.filter.ModelingFilter;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.filter.ModelingFilterManager;

import hu.appello.webdp.ejb.core.AbstractManager;

import javax.ejb.Stateless;

@Stateless
public class ModelingFilterManagerBean extends AbstractManager implements ModelingFilterManager {

    @Override
    public ModelingFilter findModelingFilter(ModelingEntity modelingEntity) {
        // The entity is bound to the single positional parameter, so the match is on the filter's
        // modelingEntity association.
        return runJPQLQueryWithSingleResult("select filter from ModelingFilter filter where filter.modelingEntity = ? ", ModelingFilter.class, modelingEntity);

    }
}
