/*
 * Fulfils the data-source contract for partner attributes without supplying any data. Every lookup
 * returns null, count returns zero and delete does nothing. All arguments are ignored, so a list
 * bound to this source stays empty whatever ids, filters or paging it passes.
 */
package cz.talberia.colmanejb.partner;

import cz.talberia.colman.model.partner.PartnerAttributes;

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

public class PartnerAttributesDataSource implements BusinessEntityDataSource<PartnerAttributes, String> {

    /**
     * Deletion is a no-op, and no error tells the caller that nothing was removed.
     */
    @Override
    public void delete(PartnerAttributes partnerAttributes, MethodExecutionContext methodExecutionContext) {
        //Do nothing
    }

    @Override
    public PartnerAttributes findById(String businessEntityDescriptorId, List<Join> additionalJoins, DataSourceContext dataSourceContext, String id, JoinFetchMode joinFetchMode) {
        // Always null whatever the id, so callers must treat a missing entity as the normal case.
        PartnerAttributes partnerAttributes = null;

        return partnerAttributes;
    }

    @Override
    public List<PartnerAttributes> find(String businessEntityDescriptorId, Collection<? extends Filter> collection, Map<String, Object> map, List<OrderBy> list, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // Returns null rather than an empty list, so callers that iterate the result must check
        // for null.
        return null;
    }

    @Override
    public List<PartnerAttributes> find(String businessEntityDescriptorId, Collection<? extends Filter> collection, Map<String, Object> map, List<OrderBy> list, List<Join> additionalJoins, DataSourceContext dataSourceContext, int i, int i1) {
        // The paging arguments are ignored, and the result is null just as in the non-paged find.
        return null;
    }

    @Override
    public List<Object[]> find(Collection<String> collection, String s, Collection<? extends Filter> collection1, Map<String, Object> map, List<OrderBy> list, List<Join> additionalJoins, DataSourceContext dataSourceContext, int i, int i1) {
        // The projection query also returns null instead of an empty row list.
        return null;
    }

    @Override
    public int count(String s, String s1, Collection<? extends Filter> collection, Map<String, Object> map, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // Zero, which agrees with the find methods returning no rows.
        return 0;
    }

    @Override
    public BigDecimal sum(String s, String s1, Collection<? extends Filter> collection, Map<String, Object> map, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // The aggregates here and below return null, meaning no value, for any property.
        return null;
    }

    @Override
    public BigDecimal avarage(String s, String s1, Collection<? extends Filter> collection, Map<String, Object> map, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }

    @Override
    public Object min(String s, String s1, Collection<? extends Filter> collection, Map<String, Object> map, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }

    @Override
    public Object max(String s, String s1, Collection<? extends Filter> collection, Map<String, Object> map, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }
}
