/*
 * Serves RevItemConflict rows through the framework's data source contract without querying any
 * store. Every read path with a result goes through getData, which builds a one-element list
 * holding a conflict item with fixed text and does not read the filters it is given. findById, the
 * paged find and count derive directly from that list. The projected find reads each requested
 * property through reflectasm MethodAccess objects kept in a static per-class cache.
 */
package cz.talberia.colmanejb.valuation;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.valuation.RevItemConflict;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.datasource.BusinessEntityDataSource;
import hu.appello.webdp.api.datasource.DataSourceContext;
import hu.appello.webdp.model.filter.Filter;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;
import hu.appello.webdp.model.filter.SimpleStringFilter;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RevItemConflictDataSource implements BusinessEntityDataSource<RevItemConflict, String> {

	/**
	 * Shared by all instances and threads, keyed by class; only getMethodAccess writes to it.
	 */
	private static final Map<Class<?>, MethodAccess> methodAccesCache = Maps.newConcurrentMap();
	private SimpleStringFilter prevFilter = null;

	@Override
	public void delete(RevItemConflict entity, MethodExecutionContext executionContext) {
	}

	@Override
	public RevItemConflict findById(String businessEntityDescriptorId, List<Join> additionalJoins, DataSourceContext dataSourceContext, String id, BusinessEntityDataSource.JoinFetchMode jfm) {
		// Filters
		Collection<Filter> filters = new ArrayList<>();
		// Wraps the id in a filter on the "id" property, but getData does not read filters, so
		// every id yields the same first item.
		filters.add(new SimpleStringFilter("id", id, true, false));
		List<RevItemConflict> list =  getData(filters);
		// A null or empty list gives null; otherwise the first element is returned.
		return (null != list && list.size() > 0) ? list.get(0) : null;
	}

	public List<RevItemConflict> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
		return null;
	}

	public List<RevItemConflict> find(String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count) {
		// startIndex and count are not applied, so any page request returns the full one-item
		// list.
		return getData(filters);
	}

	public List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext, int startIndex, int count) {

		List<Object[]> result = Lists.newArrayList();

		// A null property selection gives an empty result list, not null.
		if (selectedPropertyIds == null)
			return result;

		for (RevItemConflict conflict : getData(filters)) {
			List<Object> objects = Lists.newArrayList();
			for (String propertyId : selectedPropertyIds) {
				// Lookups go through the cache, so the accessor for RevItemConflict is built once
				// and reused for every row and property.
				MethodAccess methodAccess = getMethodAccess(RevItemConflict.class);
				// Turns a property id into a getter name, for example "problem" into "getProblem",
				// then resolves that name to the accessor's method index.
				int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(propertyId));
				objects.add(methodAccess.invoke(conflict, index));
			}
			// Each row array holds the getter results in the same order as selectedPropertyIds.
			result.add(objects.toArray());
		}
		return result;
	}

	public int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
		// The count equals the size of getData's list, which is 1 for any filters.
		return getData(filters).size();
	}

	public BigDecimal sum(String sumPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
		return null;
	}

	public BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
		return null;
	}

	public Object min(String minPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
		return null;
	}

	public Object max(String maxPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
		return null;
	}

	private List<RevItemConflict> getData(Collection<? extends Filter> filters) {
		List<RevItemConflict> list = Lists.newArrayList();
		RevItemConflict	item = new RevItemConflict();
		item.setItemType("parcela");
		item.setDescription("Pozemková parcela...");
		item.setProblem("Not present in Colman asset");
		item.setSolution("Add to Functional unit");
		list.add(item);
		return list;
	}
	
	private static MethodAccess getMethodAccess(final Class<?> type) {
		MethodAccess ma;
		// The check and the put are not one atomic step, so two threads may each build an accessor
		// for the same class, and the later put replaces the earlier one.
		if ((ma = methodAccesCache.get(type)) == null) {
			ma = MethodAccess.get(type);
			methodAccesCache.put(type, ma);
		}
		return ma;
	}
}
