/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.datasource;

import javax.ejb.Local;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;

/** Lists business entities by descriptor id, filters and joins. */
@Local
public interface DataSourceManager {

    <T> List<T> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters,
            List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext);
}
