/*
 * Registers a delete step, run before configuration load, for six component and configuration
 * entity classes, each backed by a fixed list of native SQL statements.
 * getConfigLoadWithDeleteInstances builds pairs of entity class and deleter, and each deleter is
 * an inner SQLConfigLoadWithDelete that runs its statements in list order through CrudManager when
 * deleteBeforeLoad is called. Most lists follow one pattern: copy the ids of joined subtype and
 * base rows into CMS_WDP_IDS_TEMP, tagged with the subtype table name, then delete the subtype
 * rows, then the base rows with those ids, then that tag's staging rows. The edit component
 * configuration list first empties two item and rule tables in full.
 */
package cz.talberia.colmanejb.valuation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.appello.webdp.api.configuration.transfer.ConfigLoadWithDeleteFactory;
import hu.appello.webdp.api.configuration.transfer.ConfigLoadWithDeleteFactorySupport;
import hu.appello.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.component.ChartComponentEntity;
import hu.appello.webdp.model.component.CustomComponentEntity;
import hu.appello.webdp.model.component.EditComponentConfigurationEntity;
import hu.appello.webdp.model.component.EditComponentEntity;
import hu.appello.webdp.model.component.FilterComponentEntity;
import hu.appello.webdp.model.component.ListComponentEntity;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The factory holds no state; all SQL lives in the deleters it creates, so adding a component type
 * means adding one more pair with its own statement list.
 */
@ConfigLoadWithDeleteFactorySupport
public class CSConfigLoadWithDeleteFactory implements ConfigLoadWithDeleteFactory {
	/**
	 * Builds a new set on every call, with one pair per entity class and a new deleter instance in
	 * each pair. Within each list, the insert into CMS_WDP_IDS_TEMP must come first: once the
	 * subtype rows are deleted, the inner join can no longer find their base rows, so the staged
	 * ids are the only way the base table delete can target the same rows.
	 */
	@Override
	public Set<Pair<Class<?>, ConfigLoadWithDelete>> getConfigLoadWithDeleteInstances() {
		// A HashSet keeps no insertion order, so the returned set says nothing about which entity
		// class is handled first.
		Set<Pair<Class<?>, ConfigLoadWithDelete>> impls = Sets.newHashSet();
		
		
		  //
	      // EditComponentConfigurationEntity
	      //
		impls.add(new Pair<Class<?>, ConfigLoadWithDelete>(
				EditComponentConfigurationEntity.class,
				new SQLConfigLoadWithDelete(Lists.newArrayList(
						"delete from WDP_editcomp_configitem",
						"delete from WDP_EDITCOMP_CONF_RULES",
						"insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID)"
								+ " select 'WDP_editcomponent_config' as table_name, editcompon0_.id as id"
								+ " from WDP_editcomponent_config editcompon0_"
								+ " inner join WDP_component_config editcompon0_1_ on editcompon0_.id=editcompon0_1_.id",
						"delete from WDP_editcomponent_config where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_editcomponent_config')",
						"delete from WDP_component_config where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_editcomponent_config')",
						"delete from CMS_WDP_IDS_TEMP where table_name='WDP_editcomponent_config'"))));
		
		//
	      // FilterComponentEntity
	      //
		impls.add(new Pair<Class<?>, ConfigLoadWithDelete>(
				FilterComponentEntity.class,
				new SQLConfigLoadWithDelete(Lists.newArrayList(
						"insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID)"
								+ " select 'WDP_filter_component' as table_name, filtercomp0_.id as id from WDP_filter_component filtercomp0_"
								+ " inner join WDP_screen_component filtercomp0_1_ on filtercomp0_.id=filtercomp0_1_.id",
						"delete from WDP_filter_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_filter_component')",
						"delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_filter_component')",
						"delete from CMS_WDP_IDS_TEMP where table_name='WDP_filter_component'"))));

		//
	      // ChartComponentEntity
	      //
		impls.add(new Pair<Class<?>, ConfigLoadWithDelete>(
				ChartComponentEntity.class,
				new SQLConfigLoadWithDelete(Lists.newArrayList(
						"insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID)"
								+ " select 'WDP_chart_component' as table_name, chartcompo0_.id as id"
								+ " from WDP_chart_component chartcompo0_"
								+ " inner join WDP_screen_component chartcompo0_1_ on chartcompo0_.id=chartcompo0_1_.id",
						"delete from WDP_chart_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_chart_component')",
						"delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_chart_component')",
						"delete from CMS_WDP_IDS_TEMP where table_name='WDP_chart_component'"))));
		
		//
	      // EditComponentEntity
	      //
		impls.add(new Pair<Class<?>, ConfigLoadWithDelete>(
				EditComponentEntity.class,
				new SQLConfigLoadWithDelete(Lists.newArrayList(
						"insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID)"
								+ " select 'WDP_edit_component' as table_name, editcompon0_.id as id"
								+ " from WDP_edit_component editcompon0_"
								+ " inner join WDP_screen_component editcompon0_1_ on editcompon0_.id=editcompon0_1_.id",
						"delete from WDP_edit_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_edit_component')",
						"delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_edit_component')",
						"delete from CMS_WDP_IDS_TEMP where table_name='WDP_edit_component'"))));

		//
	      // ListComponentEntity
	      //
		impls.add(new Pair<Class<?>, ConfigLoadWithDelete>(
				ListComponentEntity.class,
				new SQLConfigLoadWithDelete(Lists.newArrayList(
						"insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID)"
								+ " select 'WDP_list_component' as table_name, listcompon0_.id as id"
								+ " from WDP_list_component listcompon0_"
								+ " inner join WDP_screen_component listcompon0_1_ on listcompon0_.id=listcompon0_1_.id",
						"delete from WDP_list_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_list_component')",
						"delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_list_component')",
						"delete from CMS_WDP_IDS_TEMP where table_name='WDP_list_component'"))));
		
		//
	      // CustomComponentEntity
	      //
		impls.add(new Pair<Class<?>, ConfigLoadWithDelete>(
				CustomComponentEntity.class,
				new SQLConfigLoadWithDelete(Lists.newArrayList(
						"insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID)"
								+ " select 'WDP_custom_component' as table_name, customcompon0_.id as id"
								+ " from WDP_CUSTOM_COMPONENT customcompon0_"
								+ " inner join WDP_screen_component customcompon0_1_ on customcompon0_.id=customcompon0_1_.id",
						"delete from WDP_CUSTOM_COMPONENT where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_custom_component')",
						"delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_custom_component')",
						"delete from CMS_WDP_IDS_TEMP where table_name='WDP_custom_component'"))));
		
		 // Six pairs are added to this set before it is returned.
		 return impls;
    }
	

	//
	// inner class SQLConfigLoadWithDelete
	//

	class SQLConfigLoadWithDelete implements ConfigLoadWithDelete {
		/**
		 * Statements run strictly in this order and none takes parameters, so each deletes whole
		 * tables or every row matched by its join, whatever entities are being loaded.
		 */
		private final List<String> sqls;

		public SQLConfigLoadWithDelete(List<String> sqls) {
			// Keeps the caller's list reference as given; changes made to that list later change
			// what deleteBeforeLoad executes.
			this.sqls = sqls;
		}

		/**
		 * The new entities and both contexts are ignored, so the same deletes run on every call.
		 */
		@Override
		public void deleteBeforeLoad(Map<Class<?>, Collection<Object>> newEntities,
				ConfigurationLoadContext loadContext, MethodExecutionContext executionContext) {
			// The CrudManager is looked up on each call instead of being held in a field.
			CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
			// If a statement throws, the loop stops there, and the rest of the list, including the
			// final delete of the staging rows, does not run.
			for (String sql : sqls)
				crudManager.executeNativeSql(sql);
		}
	}
}
