/*
 * Implements the framework's data-source contract for GenPartnerWarnSignalsRepDTO with String ids,
 * but every method here returns a constant instead of reading anything. Lookups, both paged and
 * unpaged finds, and the field-projection find all return null. count returns 0, and sum, avarage,
 * min and max return null. delete has no effect. A caller of this data source therefore never
 * receives rows or aggregate values and must handle null results.
 */
package cz.talberia.colmanejb.loan;

import cz.talberia.colman.model.loan.GenPartnerWarnSignalsRepDTO;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.datasource.BusinessEntityDataSource;
import hu.appello.webdp.api.datasource.DataSourceContext;
import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GenPartnerWarnSignalsRepDataSource implements BusinessEntityDataSource<GenPartnerWarnSignalsRepDTO, String> {
    @Override
    public void delete(GenPartnerWarnSignalsRepDTO generatePartnerWarningSignalsReportDTO, MethodExecutionContext methodExecutionContext) {

    }

    @Override
    public GenPartnerWarnSignalsRepDTO findById(String businessEntityDescriptorId, List<Join> joins, DataSourceContext dataSourceContext, String qualifier, JoinFetchMode joinFetchMode) {
        return null;
    }

    /**
     * Unpaged find over filters, parameters, ordering and joins; returns null rather than an empty
     * list.
     */
    public List<GenPartnerWarnSignalsRepDTO> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<OrderBy> orderBys, List<Join> joins, DataSourceContext dataSourceContext) {
        return null;
    }

    /**
     * Paged variant taking firstResult and maxResults; also returns null.
     */
    public List<GenPartnerWarnSignalsRepDTO> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<OrderBy> orderBys, List<Join> joins, DataSourceContext dataSourceContext, int firstResult, int maxResults) {
        return null;
    }

    /**
     * Projection variant meant to yield one Object[] per row for the named fields; returns null.
     */
    public List<Object[]> find(Collection<String> fields, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<OrderBy> orderBys, List<Join> joins, DataSourceContext dataSourceContext, int firstResult, int maxResults) {
        return null;
    }

    /**
     * Unlike the other aggregates, count returns a primitive, so it yields 0 instead of null.
     */
    public int count(String field, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<Join> joins, DataSourceContext dataSourceContext) {
        return 0;
    }

    public BigDecimal sum(String field, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<Join> joins, DataSourceContext dataSourceContext) {
        return null;
    }

    public BigDecimal avarage(String field, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<Join> joins, DataSourceContext dataSourceContext) {
        return null;
    }

    public Object min(String field, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<Join> joins, DataSourceContext dataSourceContext) {
        return null;
    }

    public Object max(String field, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> parameters, List<Join> joins, DataSourceContext dataSourceContext) {
        return null;
    }
}
