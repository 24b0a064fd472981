/*
 * Serves partner search rows by taking the first string filter on cluid, birth number or
 * registration number and running the matching partner-manager search. A cluid query combines
 * organization and person results, a birth number searches persons only and a registration number
 * searches organizations only. findById, the paged find, the projection find and count all go
 * through getData, so each of them runs a search. With no filters at all the result is a single
 * blank PartnerSearch row rather than an empty list.
 */
package cz.talberia.colmanejb.partner;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.partner.PartnerSearch;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Read-only data source that searches both persons and organizations. Each call builds a new
 * result list; nothing is kept between calls.
 */
public class PartnerSearchDataSource implements BusinessEntityDataSource<PartnerSearch, String> {

    public static final String CLUID_FILTER_PROPERTY_ID = "cluid";
    public static final String BIRTHNUMBER_FILTER_PROPERTY_ID = "birthNumber";
    public static final String REGISTRATION_NUMBER_PROPERTY_ID = "registrationNumber";

    /**
     * Static and shared by all instances. It maps a class to its reflectasm accessor, so each
     * accessor is generated once per class.
     */
    private static final Map<Class<?>, MethodAccess> methodAccesCache = Maps.newConcurrentMap();

    /**
     * Resolved once per instance by getPartnerManager; it is the only field that changes between
     * calls.
     */
    private PartnerManager partnerManager;

    @Override
    public void delete(PartnerSearch entity, MethodExecutionContext executionContext) {
        // this is no editable list
        return;
    }

    @Override
    public PartnerSearch findById(String businessEntityDescriptorId, List<Join> additionalJoins, DataSourceContext dataSourceContext, String id, JoinFetchMode jfm) {
        // resolve the partner through the cluid search
        Collection<Filter> filters = new ArrayList<>();
        // Wraps the id in a cluid filter, so findById reuses the combined cluid search.
        filters.add(new SimpleStringFilter(CLUID_FILTER_PROPERTY_ID, id, true, false));


        for (PartnerSearch partnerSearch : getData(filters)) {
            // The search may return several rows, such as an organization and a person. Only the
            // first row whose cluid equals id exactly is returned.
            if(id.equals(partnerSearch.getCluid())) {
                return partnerSearch;
            }
        }

        // Null when no returned row carries exactly this cluid.
        return null;
    }

    @Override
    public List<PartnerSearch> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // The non-paged find returns null and runs no search.
        return null;
    }

    @Override
    public List<PartnerSearch> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count) {
        // startIndex, count, ordering and joins are ignored, and the whole search result is
        // returned.
        return getData(filters);
    }

    @Override
    public List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count) {
        List<Object[]> result = Lists.newArrayList();
        // A null property list gives an empty result without searching.
        if (selectedPropertyIds == null) {
            return result;
        }
        for (PartnerSearch partnerSearch : getData(filters)) {
            List<Object> objects = Lists.newArrayList();
            for (String propertyId : selectedPropertyIds) {
                MethodAccess methodAccess = getMethodAccess(PartnerSearch.class);
                // Builds the getter name from the property id; for example, "birthNumber" becomes
                // getBirthNumber, invoked with no arguments.
                int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(propertyId));
                objects.add(methodAccess.invoke(partnerSearch, index));
            }
            // One Object[] per row, with the values in the order of selectedPropertyIds.
            result.add(objects.toArray());
        }

        return result;

    }

    @Override
    public int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // Each count runs a full search, so a list that calls both count and find searches twice.
        return getData(filters).size();
    }

    @Override
    public BigDecimal sum(String sumPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }

    @Override
    public BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }

    @Override
    public Object min(String minPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }

    @Override
    public Object max(String maxPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return null;
    }

    private List<PartnerSearch> getData(Collection<? extends Filter> filters) {
        // empty the data object
        List<PartnerSearch> overviews = Lists.newArrayList();

        // set actual filter
        SimpleStringFilter actualFilter = null;
        if (filters != null && ! filters.isEmpty()) {
            // Uses the first SimpleStringFilter on one of the three search properties and skips
            // other filter types and properties.
            for (Filter filter : filters) {
                if (! (filter instanceof SimpleStringFilter)) {
                    continue;
                }
                SimpleStringFilter stringFilter = (SimpleStringFilter) filter;

                if (CLUID_FILTER_PROPERTY_ID.equals(stringFilter.getPropertyId())
                        || BIRTHNUMBER_FILTER_PROPERTY_ID.equals(stringFilter.getPropertyId())
                        || REGISTRATION_NUMBER_PROPERTY_ID.equals(stringFilter.getPropertyId())) {

                    actualFilter = stringFilter;
                    break;
                }
            }

            // depending on filter value get new data from EJB method
            if (actualFilter != null && CLUID_FILTER_PROPERTY_ID.equals(actualFilter.getPropertyId())) {

                // Organization hits come first, and person hits for the same trimmed cluid are
                // appended to that list.
                overviews = getPartnerManager().searchOrganizationClients(PartnerManager.SearchOrganizationBy.CLUID, actualFilter.getFilterString().trim());

                List<PartnerSearch> client = getPartnerManager().searchPersonClients(PartnerManager.SearchPersonBy.CLUID, actualFilter.getFilterString().trim());
                overviews.addAll(client);

            } else if (actualFilter != null && BIRTHNUMBER_FILTER_PROPERTY_ID.equals(actualFilter.getPropertyId())) {

                // Birth numbers are searched among persons only.
                overviews = getPartnerManager().searchPersonClients(PartnerManager.SearchPersonBy.BIRTH_NUMBER, actualFilter.getFilterString().trim());

            } else if (actualFilter != null && REGISTRATION_NUMBER_PROPERTY_ID.equals(actualFilter.getPropertyId())) {

                // Registration numbers are searched among organizations only.
                overviews = getPartnerManager().searchOrganizationClients(PartnerManager.SearchOrganizationBy.REGISTRATION_NUMBER, actualFilter.getFilterString().trim());

            }

        } else {
            overviews.clear();
            // Without filters the list holds exactly one new PartnerSearch, so count reports 1
            // rather than 0.
            overviews.add(new PartnerSearch());
        }

        // A non-empty filter collection with no matching filter returns the empty list created at
        // the start.
        return overviews;
    }

    private static MethodAccess getMethodAccess(Class<?> type) {
        MethodAccess ma;

        // Builds and stores an accessor only on a cache miss.
        if ((ma = methodAccesCache.get(type)) == null) {
            ma = MethodAccess.get(type);
            methodAccesCache.put(type,ma);
        }

        return ma;
    }

    private PartnerManager getPartnerManager() {
        if (partnerManager == null) {
            // Resolved through EJBHelper on first use and then reused by later searches on this
            // instance.
            partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        }
        return partnerManager;
    }

}
