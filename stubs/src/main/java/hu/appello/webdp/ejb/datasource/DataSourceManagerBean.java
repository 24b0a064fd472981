/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.datasource;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.datasource.DataSourceContext;
import hu.appello.webdp.api.datasource.DataSourceManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.filter.Compare;
import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;
import hu.appello.webdp.model.filter.SimpleStringFilter;
import hu.appello.webdp.util.BaseException;

/**
 * {@link DataSourceManager} over JPA: {@code Compare.Equal} and {@code SimpleStringFilter} filters
 * become the where clause of a query on the descriptor's entity class.
 */
@Stateless
public class DataSourceManagerBean implements DataSourceManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private CrudManager crudManager;

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters,
            List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        if (descriptor == null) {
            throw new BaseException("No business entity " + businessEntityDescriptorId);
        }
        Map<String, Object> params = new HashMap<>();
        if (filterParameters != null) {
            params.putAll(filterParameters);
        }
        Expression where = null;
        int i = 0;
        if (filters != null) {
            for (Filter f : filters) {
                String name = "dsf" + i++;
                Expression e;
                if (f instanceof Compare.Equal) {
                    params.put(name, ((Compare) f).getValue());
                    e = new OperationExpression(new FieldExpression(f.getPropertyId()), new ParameterExpression(name), Operator.EQUAL);
                } else if (f instanceof SimpleStringFilter) {
                    SimpleStringFilter s = (SimpleStringFilter) f;
                    String text = s.isIgnoreCase() ? s.getFilterString().toLowerCase() : s.getFilterString();
                    params.put(name, (s.isOnlyMatchPrefix() ? "" : "%") + text + "%");
                    e = new LikeExpression(f.getPropertyId(), name, s.isIgnoreCase());
                } else {
                    throw new BaseException("Filter not supported: " + f.getClass().getName());
                }
                where = where == null ? e : new OperationExpression(where, e, Operator.AND);
            }
        }
        return (List<T>) crudManager.findByExpression(descriptor.getJavaClass(), where, orderByList, params, additionalJoins, null, null, true);
    }

    /** {@code [lower(]alias.property[)] like :parameter}. */
    private static final class LikeExpression implements Expression {

        private static final long serialVersionUID = 1L;

        private final String property;
        private final String parameter;
        private final boolean ignoreCase;

        LikeExpression(String property, String parameter, boolean ignoreCase) {
            this.property = property;
            this.parameter = parameter;
            this.ignoreCase = ignoreCase;
        }

        @Override
        public String toJpql(String alias) {
            String field = alias + "." + property;
            return "(" + (ignoreCase ? "lower(" + field + ")" : field) + " like :" + parameter + ")";
        }
    }
}
