/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.datasource;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;

/** Serves a business entity that is not a plain JPA entity: look-up, lists, aggregates and delete. */
public interface BusinessEntityDataSource<E, ID extends Serializable> {

    /** How the joins of {@code findById} are loaded. */
    enum JoinFetchMode {
        FETCH, NO_FETCH
    }

    E findById(String businessEntityDescriptorId, List<Join> additionalJoins, DataSourceContext dataSourceContext, ID id, JoinFetchMode joinFetchMode);

    List<E> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList,
            List<Join> additionalJoins, DataSourceContext dataSourceContext);

    List<E> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList,
            List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count);

    List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters,
            List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count);

    int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins,
            DataSourceContext dataSourceContext);

    BigDecimal sum(String sumPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins,
            DataSourceContext dataSourceContext);

    BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins,
            DataSourceContext dataSourceContext);

    Object min(String minPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins,
            DataSourceContext dataSourceContext);

    Object max(String maxPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins,
            DataSourceContext dataSourceContext);

    void delete(E entity, MethodExecutionContext executionContext);
}
