/*
 * Imports configuration archives, which are zip files of XML-serialised entities, by two routes.
 * processArchive(String) checks the archive for an entry ending in nodelete.txt. Without one, the
 * file goes as a ConfigVersion upload through that entity's state machine. With one, the bytes go
 * to ConfigurationTransferManager, and a ConfigLoadHistoryEntity holding the translated result
 * messages is recorded. processArchiveOld instead parses every entry itself and groups the
 * entities by class. It orders the types and the entities within a type, optionally runs the
 * per-type native delete SQL in reverse order, then saves each type, clears all caches and writes
 * a history row.
 */
package cz.talberia.colmanejb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import cz.talberia.colmanapi.CSConfigurationTransferManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.api.configuration.transfer.ConfigImportResult;
import hu.appello.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.appello.webdp.api.configuration.version.ConfigVersionSaveType;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.univ.UnivParameter;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.businessentity.BusinessEntityDependencySorter;
import hu.appello.webdp.ejb.configuration.transfer.ConfigurationTypeLoadOrderComparator;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.menu.MenuItemDependencySorter;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.MenuItem;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.configuration.transfer.ConfigLoadHistoryEntity;
import hu.appello.webdp.model.configuration.version.ConfigVersion;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.EntityUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.Stateless;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean. Calls to other managers go through EJBHelper lookups or the CrudManager
 * inherited from AbstractManager.
 */
@Stateless
public class CSConfigurationTransferManagerBean extends AbstractManager implements CSConfigurationTransferManager {

    private static final Logger logger = LoggerFactory.getLogger(CSConfigurationTransferManagerBean.class);

    /**
     * Charset for decoding zip entries, read once at class load from the config_character_encoding
     * application property, with UTF-8 as the fallback.
     */
    private static final String CONFIG_CHARSET = ApplicationProperties.getProperty("config_character_encoding", "UTF-8");

    /**
     * Opens the file once and hands that stream to whichever branch isFullConfig selects. Any
     * exception, including a missing file, is rethrown as BaseException, and the stream is closed
     * afterwards in every case.
     */
    public void processArchive(String fileName) {
        InputStream inputStream = null;
        try{
            inputStream = new FileInputStream(fileName);
            // isFullConfig opens the file separately, so this stream is still unread when a branch
            // consumes it.
            if (isFullConfig(fileName)){
                ConfigVersion entity = new ConfigVersion();
                // The new ConfigVersion is never saved directly here; creating and storing it is
                // left to the state machine transition below, which runs as the system user.
                entity.setBusinessEntityDescriptorId("wdp/ConfigVersion");
                entity.setActive(true);
                StateMachineManager smManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);

                // The initial transition of the ConfigVersion state machine is the one started
                // here; passing null as the second argument is how the machine is obtained.
                StateMachineTransition initialTransition = smManager.getStateMachine(entity, null).getInitialTransition();

                TransitionExecutionContext context = new TransitionExecutionContext(User.SYSTEM_USER);
                context.setBusinessEntityDescriptorId(entity.getBusinessEntityDescriptorId());
                context.setTransitionId(initialTransition.getId());
                // startTransition yields the instance that carries the upload parameters, and
                // finishTransition completes it.
                StateMachineTransitionInstance transitionInstance = smManager.startTransition(entity, initialTransition.getStateMachineEntityId(),
                        initialTransition.getId(), context, false);
                transitionInstance.setEntityInfo(new EntityInfo());
                // The save type VERSION_UPLOAD and the raw archive stream travel to the transition
                // as custom parameters keyed by these names. Whatever consumes them must read the
                // stream before this method's finally block closes it.
                transitionInstance.getEntityInfo().getCustomParameters().put(ConfigVersionSaveType.class.getSimpleName(), ConfigVersionSaveType.VERSION_UPLOAD);
                transitionInstance.getEntityInfo().getCustomParameters().put("ConfigVersionFileContent",
                        new SimpleRemoteInputStream(inputStream));

                context.setUser(User.SYSTEM_USER);
                transitionInstance = smManager.finishTransition(transitionInstance, context);

            } else{
                String description=null;
                // The whole archive is read into memory as a byte array and passed with three
                // fixed flags. Any messages in the result are turned into the history description
                // below.
                ConfigImportResult importResult = EJBHelper.getInstance().getEjb(ConfigurationTransferManager.class).processArchive(IOUtils.
                        toByteArray(inputStream), false, false, true);
                List<UnivParameter> messages = importResult.getMessages();
                // With no messages, description stays null and the history row is saved without a
                // description.
                if (messages != null && !messages.isEmpty()){
                    UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
                    String lang = univManager.getSystemDefaultLanguage();
                    StringBuilder sb = new StringBuilder();
                    // Each message is resolved in the system default language and joined with a
                    // newline only between entries, so two messages A and B give "A\nB" with no
                    // trailing newline.
                    Iterator<UnivParameter> iter = messages.iterator();
                    while (iter.hasNext()) {
                        UnivParameter univParam = iter.next();
                        sb.append(univManager.getValue(univParam.getUnivId(), lang, univParam.getParameters()));
                        if (iter.hasNext()) {
                            sb.append("\n");
                        }
                    }
                    description = sb.toString();
                }
                logger.info("Uploading configuration has successfully finished");
                ConfigLoadHistoryEntity configLoadEntity = new ConfigLoadHistoryEntity();
                // The descriptor id is the WebdpModule annotation value, a slash and the simple
                // class name, the same shape as the literal wdp/ConfigVersion used for the
                // full-config branch.
                configLoadEntity.setBusinessEntityDescriptorId(ConfigLoadHistoryEntity.class.getAnnotation(WebdpModule.class).value() +
                        "/" + ConfigLoadHistoryEntity.class.getSimpleName());
                configLoadEntity.setCreateUser("SYSTEM");
                configLoadEntity.setLastUser("SYSTEM");
                configLoadEntity.setPackageName(fileName);
                configLoadEntity.setLoadTime(new Date());
                configLoadEntity.setDescription(description);

                StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
                // Unlike the ConfigVersion branch, the transition instance is built directly from
                // the entity's own state machine and initial transition and then finished, with no
                // startTransition call.
                StateMachineTransitionInstance transitionInstance = new StateMachineTransitionInstance(configLoadEntity, configLoadEntity.
                        getStateMachine().getStatMachineEntityId(), configLoadEntity.getStateMachine().getInitialTransition().getId(), User.SYSTEM_USER);

                TransitionExecutionContext context = new TransitionExecutionContext(User.SYSTEM_USER);
                context.setBusinessEntityDescriptorId(configLoadEntity.getBusinessEntityDescriptorId());
                context.setTransitionId(transitionInstance.getTransitionId());

                context.setUser(User.SYSTEM_USER);
                stateMachineManager.finishTransition(transitionInstance, context);
            }

        } catch (Exception e) {
            // Failures from the state machine, the transfer manager or file access all surface as
            // BaseException.
            throw new BaseException(e);
        }finally {
            // A failure to close is only logged, so it never hides the outcome of the import.
            if (inputStream != null){
                try {
                    inputStream.close();
                }catch (IOException e){
                    logger.warn("close error", e);
                }
            }
        }

    }

    //config archiv tartalmaz e NODELETE bejegyzest
    private boolean isFullConfig(String fileName) {
        // Scans entry names without reading any content. It returns false at the first file entry
        // whose lower-cased name ends with nodelete.txt (for example config/NoDelete.txt), and
        // true when no such entry exists. Directories are skipped.
        ZipEntry entry = null;
        ZipInputStream zipInputStream = null;
        BufferedReader bufferedReader = null;

        try {
            zipInputStream = new ZipInputStream(new FileInputStream(fileName));
            bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream, Charset.forName(CONFIG_CHARSET)));

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                logger.debug("Unzipping " + entry.getName());
                if (entry.getName().toLowerCase().endsWith("nodelete.txt")) {
                    zipInputStream.closeEntry();
                    return false;
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            bufferedReader.close();
            // Reached only after every entry has been checked and none was a nodelete marker.
            return true;
        } catch (Exception e) {
            throw new BaseException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    //regi feltoltes: NODELETE bejegyzes eseten torles nelkul tolt be
    public void processArchiveOld(String fileName) {
        // Makes two passes over the file. The first only looks for the nodelete marker to decide
        // whether existing data is deleted; the second reopens the file and runs the full parse
        // and load.
        ZipEntry entry = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(fileName));
        } catch (FileNotFoundException e) {
            // A missing file fails before any reader is created.
            throw new BaseException(e);
        }
        // Deletion is the default; only a nodelete entry turns it off.
        boolean delete = true;

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream, Charset.forName(CONFIG_CHARSET)));

        try {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                logger.debug("Unzipping " + entry.getName());
                if (entry.getName().toLowerCase().endsWith("nodelete.txt")) {
                    delete = false;
                    zipInputStream.closeEntry();
                    break;
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            bufferedReader.close();

            RemoteInputStreamServer istream = null;
            try {
                // A ZipInputStream cannot rewind, so the file is opened again so that parsing
                // starts from the first entry.
                zipInputStream = new ZipInputStream(new FileInputStream(fileName));
                processArchive(zipInputStream, delete);


            } finally {
                if (istream != null) {
                    istream.close();
                }
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            }

        } catch (IOException e) {
            throw new BaseException(e);
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes a history row marked #configuration-upload-info as the system user, with base fields
     * filled by EntityUtil, the same record loadEntites writes after a load.
     */
    private void saveHistory() {

        ConfigLoadHistoryEntity configLoadHistoryEntity = new ConfigLoadHistoryEntity();
        EntityUtil.setBaseFields(configLoadHistoryEntity);
        configLoadHistoryEntity.setLoadTime(new Date());
        configLoadHistoryEntity.setPackageName("#configuration-upload-info");
        getCrudManager().save(configLoadHistoryEntity, new MethodExecutionContext(User.SYSTEM_USER));
    }

    //tipusonkenti nativ torlo utasitasok (osztalynev alapjan)
    private static final Map<String, List<String>> NATIVESQLS = Maps.newHashMap();

    static {
        // Keys are fully qualified entity class names; each value is the list of native statements
        // run, in list order, to clear that type's tables before a reload. Types with no key here
        // are not deleted at all. Where a type spans several tables, child or link tables come
        // before the main table, for example WDP_CODE_ELEMENT before WDP_CODE_BASE.
        NATIVESQLS.put("cz.talberia.colman.model.codetablemap.CodeTableMap", Lists.newArrayList("delete from CMS_CODE_TABLE_MAP"));

        NATIVESQLS.put("hu.appello.webdp.model.authorization.RoleAssignment", Lists.newArrayList("delete from WDP_role_assignment"));
        NATIVESQLS.put("hu.appello.webdp.model.authorization.UserRole", Lists.newArrayList("delete from WDP_USER_USERROLE", "delete from WDP_USER_ROLE"));
        NATIVESQLS.put("hu.appello.webdp.model.authorization.Right", Lists.newArrayList("delete from WDP_right"));
        NATIVESQLS.put("hu.appello.webdp.model.authorization.ModuleRole", Lists.newArrayList("delete from WDP_modulerole"));
        NATIVESQLS.put("hu.appello.webdp.model.IconEntity", Lists.newArrayList("delete from WDP_ICON"));
        NATIVESQLS.put("hu.appello.webdp.model.MenuItem", Lists.newArrayList("delete from wdp_menu_item"));
        NATIVESQLS.put("hu.appello.webdp.model.component.EditComponentConfigRuleBinding", Lists.newArrayList("delete from WDP_EDITCOMP_CONF_RULES"));
        NATIVESQLS.put("hu.appello.webdp.model.statemachine.config.Function", Lists.newArrayList("delete from WDP_FUNCTION_PARAMETERS",
                "delete from WDP_FUNCTION"));
        NATIVESQLS.put("hu.appello.webdp.model.component.EditComponentConfigurationItemEntity", Lists.newArrayList("delete from WDP_editcomp_configitem"));
        // Joined subtype tables follow a four-step pattern. First the subtype ids are copied into
        // CMS_WDP_IDS_TEMP under the table name as a tag. Then rows are deleted from the subtype
        // table and from the shared parent table by those ids. Finally the tagged temp rows are
        // removed. The ids must be captured first, because once the subtype rows are gone the join
        // can no longer find the parent rows.
        NATIVESQLS.put("hu.appello.webdp.model.component.EditComponentConfigurationEntity", Lists.newArrayList("delete from WDP_editcomp_configitem",
                "delete from WDP_EDITCOMP_CONF_RULES",
                "insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID) select 'WDP_editcomponent_config' as table_name, editcompon0_.id as id from WDP_editcomponent_config editcompon0_ inner join WDP_component_config editcompon0_1_ on editcompon0_.id=editcompon0_1_.id",
                "delete from WDP_editcomponent_config where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_editcomponent_config')",
                "delete from WDP_component_config where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_editcomponent_config')",
                "delete from CMS_WDP_IDS_TEMP where table_name='WDP_editcomponent_config'"));
        NATIVESQLS.put("hu.appello.webdp.model.statemachine.TransitionConfigurationEntity", Lists.newArrayList("delete from WDP_TRANSCONF_RULE_BINDING",
                "delete from WDP_TRANSITION_CONFIG"));
        // The same temp-table pattern is used here: each screen-component subtype removes only its
        // own rows from WDP_screen_component, so other subtypes' parent rows stay.
        NATIVESQLS.put("hu.appello.webdp.model.component.FilterComponentEntity", Lists.newArrayList(
                "insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID) select 'WDP_filter_component' as table_name, filtercomp0_.id as id from WDP_filter_component filtercomp0_ inner join WDP_screen_component filtercomp0_1_ on filtercomp0_.id=filtercomp0_1_.id",
                "delete from WDP_filter_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_filter_component')",
                "delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_filter_component')",
                "delete from CMS_WDP_IDS_TEMP where table_name='WDP_filter_component'"));
        NATIVESQLS.put("hu.appello.webdp.model.component.ChartComponentEntity", Lists.newArrayList(
                "insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID) select 'WDP_chart_component' as table_name, chartcompo0_.id as id from WDP_chart_component chartcompo0_ inner join WDP_screen_component chartcompo0_1_ on chartcompo0_.id=chartcompo0_1_.id",
                "delete from WDP_chart_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_chart_component')",
                "delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_chart_component')",
                "delete from CMS_WDP_IDS_TEMP where table_name='WDP_chart_component'"));
        NATIVESQLS.put("hu.appello.webdp.model.component.EditComponentEntity", Lists.newArrayList(
                "insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID) select 'WDP_edit_component' as table_name, editcompon0_.id as id from WDP_edit_component editcompon0_ inner join WDP_screen_component editcompon0_1_ on editcompon0_.id=editcompon0_1_.id",
                "delete from WDP_edit_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_edit_component')",
                "delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_edit_component')",
                "delete from CMS_WDP_IDS_TEMP where table_name='WDP_edit_component'"));
        NATIVESQLS.put("hu.appello.webdp.model.component.ListComponentEntity", Lists.newArrayList(
                "insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID) select 'WDP_list_component' as table_name, listcompon0_.id as id from WDP_list_component listcompon0_ inner join WDP_screen_component listcompon0_1_ on listcompon0_.id=listcompon0_1_.id",
                "delete from WDP_list_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_list_component')",
                "delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_list_component')",
                "delete from CMS_WDP_IDS_TEMP where table_name='WDP_list_component'"));
        NATIVESQLS.put("hu.appello.webdp.model.component.CustomComponentEntity", Lists.newArrayList(
                "insert into CMS_WDP_IDS_TEMP (TABLE_NAME, ID) select 'WDP_custom_component' as table_name, customcompon0_.id as id from WDP_CUSTOM_COMPONENT customcompon0_ inner join WDP_screen_component customcompon0_1_ on customcompon0_.id=customcompon0_1_.id",
                "delete from WDP_CUSTOM_COMPONENT where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_custom_component')",
                "delete from WDP_screen_component where (id) IN (select id from CMS_WDP_IDS_TEMP where table_name='WDP_custom_component')",
                "delete from CMS_WDP_IDS_TEMP where table_name='WDP_custom_component'"));
        NATIVESQLS.put("hu.appello.webdp.model.component.PageEntity", Lists.newArrayList("delete from WDP_page_entity"));
        NATIVESQLS.put("hu.appello.webdp.model.rule.RuleEntity", Lists.newArrayList("delete from WDP_rule"));
        NATIVESQLS.put("hu.appello.webdp.model.EntityFilterEntity", Lists.newArrayList("delete from WDP_entity_filter_entity"));
        NATIVESQLS.put("hu.appello.webdp.model.statemachine.StateMachineEntity", Lists.newArrayList("delete from WDP_STATE_MACHINE"));
        NATIVESQLS.put("hu.appello.webdp.model.statemachine.StateEntity", Lists.newArrayList("delete from WDP_STATE"));
        NATIVESQLS.put("hu.appello.webdp.model.report.ReportDataSource", Lists.newArrayList("delete from report_datasource"));
        NATIVESQLS.put("hu.appello.webdp.model.report.Report", Lists.newArrayList("delete from report_report"));
        NATIVESQLS.put("hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem", Lists.newArrayList("delete from WDP_CONFIG_CHECK_RESULT",
                "delete from wdp_business_entity_ditem"));
        NATIVESQLS.put("hu.appello.webdp.model.businessentity.BusinessEntityDescriptor", Lists.newArrayList("delete from WDP_business_entity_desc"));
        NATIVESQLS.put("hu.appello.webdp.model.CodeBase", Lists.newArrayList("delete from WDP_CODE_ELEMENT", "delete from WDP_CODE_BASE"));
        // Only rows that are not environment specific are removed. loadEntites then skips incoming
        // environment-specific properties whose ids are still present, so local values survive a
        // reload.
        NATIVESQLS.put("hu.appello.webdp.model.SystemPropertyEntity", Lists.newArrayList("delete from WDP_system_property where ENVIRONMENT_SPECIFIC = 0"));
        NATIVESQLS.put("hu.appello.webdp.model.UniversalLanguage", Lists.newArrayList("delete from wdp_univ"));
        // E-mail and config-check rows go first. Business modules still referenced by an
        // environment-specific system property are kept, which matches the rows the
        // SystemPropertyEntity statement leaves in place.
        NATIVESQLS.put("hu.appello.webdp.model.BusinessModuleEntity", Lists.newArrayList("delete from wdp_email_content_entity", "delete from WDP_EMAIL_ENTITY",
                "delete from WDP_CONFIG_CHECK_ENTITY", "delete from WDP_business_module where id not in (SELECT FK_BMODULE_ID FROM WDP_SYSTEM_PROPERTY where ENVIRONMENT_SPECIFIC = 1)"));

    }


    //konfig archivum betoltese
    private void processArchive(ZipInputStream zipInputStream, boolean delete) {
        // Keyed by runtime entity class; each value collects every entity of that class found
        // across all entries.
        Map<Class<?>, Collection<Object>> entitiesToLoad = new HashMap<Class<?>, Collection<Object>>();
        ZipEntry entry = null;
        // The reader wraps the zip stream, so each read loop stops at the end of the current
        // entry, where ZipInputStream reports -1, and getNextEntry then moves on.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream, Charset.forName(CONFIG_CHARSET)));

        try {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                logger.debug("Unzipping " + entry.getName());
                // A marker entry turns deletion off here as well, and it is not parsed as XML.
                if (entry.getName().toLowerCase().endsWith("nodelete.txt")) {
                    delete = false;
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                // The whole entry is read character by character into one string before parsing,
                // because fromXml takes the complete document.
                for (int data = bufferedReader.read(); data != -1; data = bufferedReader.read()) {
                    char dataChar = (char) data;
                    sb.append(dataChar);
                }

                Object fromXml = EntityUtils.fromXml(sb.toString());
                // A single audited entity goes into a HashSet for its class, so entities that are
                // equal by equals collapse into one.
                if (fromXml instanceof AuditedEntity) {
                    AuditedEntity entity = (AuditedEntity) fromXml;
                    Collection<Object> entities = entitiesToLoad.get(entity.getClass());
                    if (entities == null) {
                        entities = new HashSet<Object>();
                        entitiesToLoad.put(entity.getClass(), entities);
                    }
                    entities.add(entity);
                } else {
                    // Any other result is treated as a collection and filed under its first
                    // element's class. An empty collection fails here, because next() has no
                    // element to return.
                    Object firstElement = ((Collection<?>) fromXml).iterator().next();
                    Collection<Object> entitiesForType = entitiesToLoad.get(firstElement.getClass());
                    if (entitiesForType == null) {
                        // The first collection seen for a class is stored itself, and later
                        // collections of the same class are appended into it.
                        entitiesToLoad.put(firstElement.getClass(), (Collection<Object>) fromXml);
                    } else {
                        entitiesForType.addAll((Collection<Object>) fromXml);
                    }
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            bufferedReader.close();

        } catch (IOException e) {
            throw new BaseException(e);
        }

        // itt tortenik a sorbarendezes : entitas tipus szerint, ezt a ConfigurationTypeLoadOrderComparatorban allitjuk be
        Map<Class<?>, Collection<Object>> sortedEntites = sortEntities(entitiesToLoad);

        // Deletion runs only when no nodelete marker was found, and always after sorting, so
        // deleteEntites can walk the types in reverse load order.
        if (delete) {
            deleteEntites(sortedEntites);
        }

        // Loading runs after any deletion, so the saved entities replace the cleared tables
        // instead of colliding with old rows.
        loadEntites(sortedEntites);
    }

    /**
     * Runs the NATIVESQLS statements for each class present in the archive. A type absent from the
     * archive keeps its rows even if it has statements, and an entry of an empty list is ignored.
     */
    private void deleteEntites(Map<Class<?>, Collection<Object>> consolidatedEntites) {
        CrudManager crudManager = getCrudManager();
        List<Class> skippedClasses = new ArrayList<Class>();

        ArrayList<Class<?>> keys = new ArrayList(consolidatedEntites.keySet());
        // Walking the sorted keys from last to first clears the types loaded last before those
        // loaded earlier. Classes with no NATIVESQLS entry are passed over.
        for (int i = keys.size() - 1; i >= 0; i--) {
            Class<?> clazz = keys.get(i);
            if (skippedClasses.contains(clazz)) {
                logger.debug("delete skipped on {}", clazz.getName());
                continue;
            }
            List<String> sqls = NATIVESQLS.get(clazz.getName());
            if (CollectionUtils.isNotEmpty(sqls)) {
                for (String sql : sqls) {
                    crudManager.executeNativeSql(sql);
                }
            }
        }
    }


    // entitasok mentese tipusonkent, majd a cache uritese es a betoltes naplozasa
    private void loadEntites(Map<Class<?>, Collection<Object>> consolidatedEntites) {
        // All saves share one system-user execution context, and the set of existing
        // environment-specific property ids is queried once, before any save changes it.
        CrudManager crudManager = getCrudManager();
        MethodExecutionContext mec = new MethodExecutionContext(User.SYSTEM_USER);
        List<String> environmentSpecificIds = runJPQLQuery("select id from " + SystemPropertyEntity.class.getSimpleName()
                + " where environmentSpecific = true");
        for (Class<?> clazz : consolidatedEntites.keySet()) {
            logger.debug("Start to load type:" + clazz.getSimpleName());
            Collection<?> entities = consolidatedEntites.get(clazz);
            // Menu items are saved one at a time in the order MenuItemDependencySorter gave them.
            // Each parent reference is replaced by the instance crudManager.find returns for that
            // id, so the saved item points at the stored parent and not at the deserialised copy.
            if (MenuItem.class.equals(clazz)) {
                for (MenuItem menuItem : (Collection<MenuItem>) entities) {
                    if (menuItem.getParent() != null) {
                        // TODO ne ugy tortenjen, hogy eloszor betolti mindet save-re, aztan lekeri a parent-et...
                        MenuItem parent = crudManager.find(MenuItem.class, menuItem.getParent().getId());
                        menuItem.setParent(parent);
                    }
                    crudManager.save(menuItem, mec);
                }
            } else if (CodeBase.class.equals(clazz)) {
                Collection<CodeElement> elements = new ArrayList<CodeElement>();
                for (CodeBase codeBase : (Collection<CodeBase>) entities) {
                    elements.addAll(codeBase.getCodeElements());
                    codeBase.setCodeElements(Collections.EMPTY_SET);
                }
                crudManager.saveBatch(entities, mec);
                crudManager.saveBatch(elements, mec);
            } else if (SystemPropertyEntity.class.equals(clazz)) {
                Set<SystemPropertyEntity> entitiesToSave = new HashSet<SystemPropertyEntity>();
                for (SystemPropertyEntity sysProperty : (Collection<SystemPropertyEntity>) entities) {
                    if (Boolean.TRUE.equals(sysProperty.getEnvironmentSpecific())
                            && environmentSpecificIds.contains(sysProperty.getId())) {
                        continue;
                    }
                    entitiesToSave.add(sysProperty);
                }
                if (!entitiesToSave.isEmpty()) {
                    crudManager.saveBatch(entitiesToSave, mec);
                }
            } else {
                crudManager.saveBatch(entities, mec);
            }

        }
        // Caches are cleared only after every type has been saved, so no stale cached
        // configuration survives the load.
        EJBHelper.getInstance().getEjb(WebdpCacheManager.class).clearAllCache();
        logger.debug("Cache clear successed.");

        ConfigLoadHistoryEntity configLoadHistoryEntity = new ConfigLoadHistoryEntity();
        EntityUtil.setBaseFields(configLoadHistoryEntity);
        configLoadHistoryEntity.setLoadTime(new Date());
        configLoadHistoryEntity.setPackageName("#configuration-upload-info");
        crudManager.save(configLoadHistoryEntity, mec);
    }

    /**
     * Re-keys the grouped entities into a TreeMap ordered by ConfigurationTypeLoadOrderComparator,
     * which fixes the type order used for loading and, reversed, for deletion. Two types also get
     * ordered within themselves.
     */
    @SuppressWarnings("unchecked")
    private Map<Class<?>, Collection<Object>> sortEntities(Map<Class<?>, Collection<Object>> entitiesToLoad) {
        // osszefesuljuk es sorbarendezzuk az entitasokat
        Map<Class<?>, Collection<Object>> sortedByType = new TreeMap<Class<?>, Collection<Object>>(new ConfigurationTypeLoadOrderComparator());

        // Iteration order of the input HashMap is irrelevant here; the comparator alone decides
        // the key order.
        sortedByType.putAll(entitiesToLoad);

        // Business entity descriptors are replaced by the dependency-sorted collection from
        // BusinessEntityDependencySorter. When the type is absent or empty, nothing changes.
        Collection<?> businessEntityDescriptors = sortedByType.get(BusinessEntityDescriptor.class);
        if (CollectionUtils.isNotEmpty(businessEntityDescriptors)) {
            Collection<?> sortedBusinessEntityDescriptors = new BusinessEntityDependencySorter((Collection<BusinessEntityDescriptor>) businessEntityDescriptors).
                    sort();
            sortedByType.put(BusinessEntityDescriptor.class, (Collection<Object>) sortedBusinessEntityDescriptors);
        }

        // Menu items are reordered by MenuItemDependencySorter, and loadEntites saves them one by
        // one in this order.
        Collection<?> menuItems = sortedByType.get(MenuItem.class);
        if (CollectionUtils.isNotEmpty(menuItems)) {
            Collection<?> sortedMenuItems = new MenuItemDependencySorter((Collection<MenuItem>) menuItems).sort();
            sortedByType.put(MenuItem.class, (Collection<Object>) sortedMenuItems);
        }

        return sortedByType;
    }

}
