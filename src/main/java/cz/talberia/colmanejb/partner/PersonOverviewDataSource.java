/*
 * Answers webdp data-source queries for PersonOverview by turning the supplied filters into one
 * PartnerManager person search. findById, the paged find, the projection find and count all go
 * through getData. getData picks one SimpleStringFilter, preferring cluid over personalId, and
 * searches only when the trimmed value has exactly the required length; otherwise it yields an
 * empty list. The projection find reads properties by calling getters through cached ReflectASM
 * MethodAccess objects. The PartnerManager EJB is looked up lazily and kept in an instance field.
 */
package cz.talberia.colmanejb.partner;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colmanapi.partner.PartnerManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.datasource.BusinessEntityDataSource;
import hu.appello.webdp.api.datasource.DataSourceContext;
import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;
import hu.appello.webdp.model.filter.SimpleStringFilter;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Person overview data source
 */
public class PersonOverviewDataSource implements BusinessEntityDataSource<PersonOverview, String> {

    /**
     * Exact trimmed length a cluid filter value must have before a CLUID search runs.
     */
    public static final int CLUID_FILTER_LENGTH = 26;
    /**
     * Exact trimmed length a personalId filter value must have before a BIRTH_NUMBER search runs.
     */
    public static final int BIRTH_NUMBER_FILTER_LENGTH = 10;
    public static final String CLUID_FILTER_PROPERTY_ID = "cluid";
    public static final String BIRTH_NUMBER_FILTER_PROPERTY_ID = "personalId";
    /**
     * Static, so all instances share it; keyed by class so the ReflectASM accessor for a type is
     * generated once and reused.
     */
    private final static Map<Class<?>, MethodAccess> methodAccessCache = Maps.newConcurrentMap();
    /**
     * Filled on first use by getPartnerManager.
     */
    private PartnerManager partnerManager;

    @Override
    public void delete(PersonOverview businessEntity, MethodExecutionContext ctx) {
    }

    @Override
    public PersonOverview findById(String businessEntityDescriptorId, List<Join> joins, DataSourceContext dsContext, String id, JoinFetchMode joinFetchMode) {
        // A null or empty id returns null without calling the partner service.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        // The id is always treated as a cluid, so only a 26-character value can match; a 10-digit
        // birth number passed as id gives an empty search and a null result.
        SimpleStringFilter cluidFilter = new SimpleStringFilter(CLUID_FILTER_PROPERTY_ID, id, true, false);
        List<SimpleStringFilter> filters = Lists.newArrayList(cluidFilter);
        List<PersonOverview> overviewList = getData(filters);
        // Both zero and several matches yield null; only a single match is returned.
        if (overviewList.size() == 1) {
            return overviewList.get(0);
        } else {
            return null;
        }
    }

    // -------------- NOT IMPLEMENTED ------------------
    @Override
    public List<PersonOverview> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<OrderBy> orderBies, List<Join> joins, DataSourceContext dsContext) {
        return null;
    }

    @Override
    public List<PersonOverview> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<OrderBy> orderBies, List<Join> joins, DataSourceContext dsContext, int firstResult, int maxResults) {
        // Paging bounds, ordering, joins and filterValues are ignored; the full search result is
        // returned.
        return getData(filters);

    }

    @Override
    public List<Object[]> find(Collection<String> propIds, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<OrderBy> orderBies, List<Join> joins, DataSourceContext dsContext, int firstResult, int maxResults) {
        List<Object[]> result = Lists.newArrayList();
        // A null property list gives an empty result rather than null.
        if (propIds == null) {
            return result;
        }
        List<PersonOverview> overviewList = getData(filters);
        for (PersonOverview personOverview : overviewList) {
            List<Object> objects = Lists.newArrayList();
            for (String propertyId : propIds) {
                MethodAccess methodAccess = getMethodAccess(PersonOverview.class);
                // Property ids map to getter names by capitalising the first letter, e.g. "cluid"
                // becomes "getCluid"; each row's array follows the order of propIds, and a
                // property with no such getter makes getIndex throw.
                int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(propertyId));
                objects.add(methodAccess.invoke(personOverview, index));
            }
            result.add(objects.toArray());
        }
        return result;
    }

    @Override
    public int count(String s, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<Join> joins, DataSourceContext dsContext) {
        // The count runs the complete search and measures the list, so it costs as much as a find.
        return getData(filters).size();
    }


    // -------------- NOT IMPLEMENTED ------------------
    @Override
    public BigDecimal sum(String s, String s1, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<Join> joins, DataSourceContext dsContext) {
        return null;
    }

    @Override
    public BigDecimal avarage(String s, String s1, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<Join> joins, DataSourceContext dsContext) {
        return null;
    }

    @Override
    public Object min(String s, String s1, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<Join> joins, DataSourceContext dsContext) {
        return null;
    }

    @Override
    public Object max(String s, String s1, Collection<? extends Filter> filters, Map<String, Object> filterValues, List<Join> joins, DataSourceContext dsContext) {
        return null;
    }

    /**
     * Get data from which result will be created
     *
     * @param filters filters
     * @return list of PersonOverviews
     */
    private List<PersonOverview> getData(Collection<? extends Filter> filters) {
        List<PersonOverview> overviews = Lists.newArrayList();

        SimpleStringFilter actualFilter = null;
        // With no filters, no search is made and an empty list is returned.
        if (filters == null || filters.isEmpty()) {
            overviews.clear();
            return overviews;
        }

        for (Filter filter : filters) {
            if (!(filter instanceof SimpleStringFilter)) {
                continue;
            }
            SimpleStringFilter stringFilter = (SimpleStringFilter) filter;
            if (CLUID_FILTER_PROPERTY_ID.equals(stringFilter.getPropertyId())) {
                actualFilter = stringFilter;
                // The break makes a cluid filter win even if a personalId filter came first; among
                // several personalId filters the last one seen is used.
                break;
            } else if (BIRTH_NUMBER_FILTER_PROPERTY_ID.equals(stringFilter.getPropertyId())) {
                actualFilter = stringFilter;
            }
        }

        // Values are trimmed before the length check and the search, e.g. " 1234567890 " on
        // personalId becomes 10 characters and triggers a birth-number search, while 9 characters
        // falls through to an empty list.
        if (actualFilter != null && CLUID_FILTER_PROPERTY_ID.equals(actualFilter.getPropertyId()) && actualFilter.getFilterString().trim().length() == CLUID_FILTER_LENGTH) {
            overviews = getPartnerManager().searchPersonClients(PartnerManager.SearchPersonBy.CLUID, actualFilter.getFilterString().trim());

        } else if (actualFilter != null && BIRTH_NUMBER_FILTER_PROPERTY_ID.equals(actualFilter.getPropertyId()) && actualFilter.getFilterString().trim().length() == BIRTH_NUMBER_FILTER_LENGTH) {
            overviews = getPartnerManager().searchPersonClients(PartnerManager.SearchPersonBy.BIRTH_NUMBER, actualFilter.getFilterString().trim());

        }
        return overviews;
    }

    /**
     * Gets method access
     *
     * @param type entity type
     * @return method access
     */
    private static MethodAccess getMethodAccess(Class<?> type) {
        MethodAccess methodAccess;
        // Check-then-put: concurrent first calls may each build an accessor, and the later put
        // replaces the earlier one.
        if ((methodAccess = methodAccessCache.get(type)) == null) {
            methodAccess = MethodAccess.get(type);
            methodAccessCache.put(type, methodAccess);
        }
        return methodAccess;
    }

    private PartnerManager getPartnerManager() {
        // Looked up at most once per data-source instance; later calls reuse the stored reference.
        if (partnerManager == null) {
            partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        }
        return partnerManager;
    }
}
