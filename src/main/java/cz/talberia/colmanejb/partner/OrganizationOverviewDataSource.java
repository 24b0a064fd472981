/*
 * Serves organization overview rows to a read-only list by running one of three partner-manager
 * searches, chosen by the first string filter on cluid, name or registration number. The paged
 * find, the projection find and count all go through getData. getData keeps the last result list
 * and the filter that produced it in instance fields, so a repeated call with an equal filter
 * returns the kept list without searching again. findById only scans that kept list, so it finds a
 * row only after an earlier call has loaded it. The non-paged find, sum, avarage, min and max
 * return null, and delete does nothing.
 */
package cz.talberia.colmanejb.partner;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.partner.OrganizationOverview;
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

public class OrganizationOverviewDataSource implements BusinessEntityDataSource<OrganizationOverview, String> {

    public static final String CLUID_FILTER_PROPERTY_ID = "cluid";
    public static final String NAME_FILTER_PROPERTY_ID = "name";
    public static final String REGISTRATION_NUMBER_PROPERTY_ID = "registrationNumber";

    public static final int CLUID_FILTER_LENGTH = 26;
    public static final int NAME_FILTER_FILTER_LENGTH = 10;
    public static final int REGISTRATION_NUMBER_FILTER_LENGTH = 10;

    /**
     * Static and shared by all instances and threads. It maps a class to its reflectasm accessor,
     * so the generated accessor is built once per class rather than once per cell.
     */
    private static final Map<Class<?>, MethodAccess> methodAccesCache = Maps.newConcurrentMap();

    /**
     * The filter behind the current overviews. getData compares it with equals to decide whether a
     * new search is needed, and sets it to null when no matching filter is given.
     */
    private SimpleStringFilter prevFilter = null;
    /**
     * The last search result. It is null until getData first runs, and findById and the find
     * methods all read it.
     */
    private List<OrganizationOverview> overviews;

    /**
     * Filled lazily by getPartnerManager, so go through that getter rather than reading the field.
     */
    private PartnerManager partnerManager;

    @Override
    public void delete(OrganizationOverview entity, MethodExecutionContext executionContext) {
        // this is no editable list
        return;
    }


    @Override
    public OrganizationOverview findById(String businessEntityDescriptorId, List<Join> additionalJoins, DataSourceContext dataSourceContext, String id, JoinFetchMode jfm) {
        OrganizationOverview result = null;
        // An empty or null id, or no earlier load, gives null without scanning.
        if(! StringUtils.isEmpty(id) && overviews != null) {
            for (final OrganizationOverview organizationOverview : overviews) {
                // Matches on getId against the kept rows, and the first match wins.
                if(id.equals(organizationOverview.getId())) {
                    result = organizationOverview;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public List<OrganizationOverview> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // do nothing
        return null;
    }

    @Override
    public List<OrganizationOverview> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count) {
        // startIndex, count, ordering and joins are ignored, and the whole list from getData is
        // returned.
        return getData(filters);
    }

    @Override
    public List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count) {

        List<Object[]> result = Lists.newArrayList();
        // A null property list gives an empty result without running any search.
        if (selectedPropertyIds == null) {
            return result;
        }
        for (OrganizationOverview organizationOverview : getData(filters)) {
            List<Object> objects = Lists.newArrayList();
            for (String propertyId : selectedPropertyIds) {
                // After the first call this is a single map read, because the accessor is cached.
                MethodAccess methodAccess = getMethodAccess(OrganizationOverview.class);
                // Builds the getter name from the property id; for example, "registrationNumber"
                // becomes getRegistrationNumber. The getter is invoked with no arguments.
                int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(propertyId));
                objects.add(methodAccess.invoke(organizationOverview, index));
            }
            // Adds one Object[] per row, with the values in the order of selectedPropertyIds.
            result.add(objects.toArray());
        }

        return result;
    }

    @Override
    public int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // Counting also goes through getData, so it can trigger a search and replace the kept
        // list.
        return getData(filters).size();
    }

    @Override
    public BigDecimal sum(String sumPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // do nothing
        return null;
    }

    @Override
    public BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // do nothing
        return null;
    }

    @Override
    public Object min(String minPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // do nothing
        return null;
    }

    @Override
    public Object max(String maxPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // do nothing
        return null;
    }

    /**
     *
     * @return list OrganizationOverview
     */
    private List<OrganizationOverview> getData(Collection<? extends Filter> filters) {

        // Created on first use so that the empty-filter branch below has a list to clear.
        if (overviews == null) {
            overviews = Lists.newArrayList();
        }

        // set actual filter
        SimpleStringFilter actualFilter = null;
        if (filters != null && ! filters.isEmpty()) {
            // Takes the first SimpleStringFilter on one of the three search properties and skips
            // other filter types and properties. With a name filter followed by a cluid filter,
            // only the name filter counts.
            for (Filter filter : filters) {
                if (! (filter instanceof SimpleStringFilter)) {
                    continue;
                }
                SimpleStringFilter stringFilter = (SimpleStringFilter) filter;

                if (CLUID_FILTER_PROPERTY_ID.equals(stringFilter.getPropertyId())
                        || NAME_FILTER_PROPERTY_ID.equals(stringFilter.getPropertyId())
                        || REGISTRATION_NUMBER_PROPERTY_ID.equals(stringFilter.getPropertyId())) {

                    actualFilter = stringFilter;
                    break;
                }
            }

            // depending on filter value get new data from EJB method
            if (actualFilter != null && CLUID_FILTER_PROPERTY_ID.equals(actualFilter.getPropertyId())
                && ! actualFilter.equals(prevFilter) ) {

                // A search runs only when the chosen filter differs from prevFilter by equals; an
                // equal filter keeps the current list. The filter string is trimmed before it is
                // passed on.
                overviews = getPartnerManager().searchOrganizationClients(PartnerManager.SearchOrganizationBy.CLUID, actualFilter.getFilterString().trim());

            } else if (actualFilter != null && NAME_FILTER_PROPERTY_ID.equals(actualFilter.getPropertyId())
                && ! actualFilter.equals(prevFilter)) {

                overviews = getPartnerManager().searchOrganizationClients(PartnerManager.SearchOrganizationBy.NAME, actualFilter.getFilterString().trim());

            } else if (actualFilter != null && REGISTRATION_NUMBER_PROPERTY_ID.equals(actualFilter.getPropertyId())
                && ! actualFilter.equals(prevFilter)) {

                overviews = getPartnerManager().searchOrganizationClients(PartnerManager.SearchOrganizationBy.REGISTRATION_NUMBER, actualFilter.getFilterString().trim());

            }

        } else {
            // With no filters at all, the list is emptied in place. Because the same object is
            // returned, callers holding an earlier result see it emptied too.
            overviews.clear();
        }
        // Recorded even when null, so the next matching filter after such a call always searches.
        // A non-empty filter collection without a matching filter leaves the last list in place.
        prevFilter = actualFilter;


        // Returns the field itself, so later calls can replace or clear what the caller holds.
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
        // Resolved through EJBHelper on first use and kept for the life of this data source.
        if (partnerManager == null) {
            partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        }
        return partnerManager;
    }


}
