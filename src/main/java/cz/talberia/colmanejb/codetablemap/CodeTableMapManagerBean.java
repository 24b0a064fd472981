/*
 * Maps code table items to the values used by external systems and keeps two in-memory caches
 * keyed by code table code. Each cache holds a map from a (system, item name) or a (system, mapped
 * value) pair to the record. loadCaches fills both caches from the database through a shared
 * loader, and save and delete keep them in step. The lookups read the cache first, fall back to a
 * JPQL query and cache what they find. A lookup that still finds nothing calls handleCodeNotExist,
 * which throws or lets null through depending on system properties.
 */
package cz.talberia.colmanejb.codetablemap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.AbstractCacheLoader;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.Pair;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CodeTableMapManagerBean extends AbstractManager implements CodeTableMapManager {

    private Logger logger = LoggerFactory.getLogger(CodeTableMapManagerBean.class);

    /**
     * Names under which init obtains the two caches from WebdpCacheManager.
     */
    public static final String TABLE_CODE_BY_ITEM_NAME_CACHE_NAME = "CodeTableMap By TableCode And Item Name";
    public static final String TABLE_CODE_BY_MAPPED_VALUE_CACHE_NAME = "CodeTableMap By TableCode And Mapped Value";


    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    protected SystemPropertyManager systemPropertyManager;


    /**
     * The outer key is the code table code and the inner key is (system, item name). Only records
     * whose isPrimaryOut is true are stored in the inner maps, though an empty inner map is
     * created for every code that is put.
     */
    private WebdpCache<String, Map<Pair<String, String>, CodeTableMap>> codeTableMapCacheByCodeTableItemName;
    /**
     * The outer key is the code table code and the inner key is (system, mapped value). Records go
     * in whatever their isPrimaryIn value, so the lookup checks that flag itself.
     */
    private WebdpCache<String, Map<Pair<String, String>, CodeTableMap>> codeTableMapCacheByMappedValue;

    /**
     * Runs after injection and before any business method, so both cache fields are set before
     * loadCaches or any lookup uses them.
     */
    @PostConstruct
    public void init() {
        codeTableMapCacheByCodeTableItemName = cacheManager.getCache(TABLE_CODE_BY_ITEM_NAME_CACHE_NAME);
        codeTableMapCacheByMappedValue = cacheManager.getCache(TABLE_CODE_BY_MAPPED_VALUE_CACHE_NAME);
    }

    @Override
    public void loadCaches() {
        // One loader instance is registered on both caches, so a reload started through either
        // cache runs this same load and refills both caches.
        AbstractCacheLoader codeTableMapCacheLoader = new AbstractCacheLoader() {

            @Override
            public void load() {

                // The database is read before the caches are cleared, so a failing query leaves
                // the old entries in place.
                List<CodeTableMap> codeTableMaps = getAllCodeTablesMappingFromDB();

                codeTableMapCacheByCodeTableItemName.clear();
                codeTableMapCacheByMappedValue.clear();

                for (CodeTableMap codeTableMap : codeTableMaps) {
                    putCodeTableMapToCaches(codeTableMap);
                }
            }

        };

        codeTableMapCacheByCodeTableItemName.setCacheLoader(codeTableMapCacheLoader);
        codeTableMapCacheByMappedValue.setCacheLoader(codeTableMapCacheLoader);

        // The first load runs immediately in the caller's thread rather than waiting for a cache
        // to request it.
        codeTableMapCacheLoader.load();

    }

    /**
     * Saves code table mapping record.
     *
     * @param codeTableMap
     *            parameter with code table mapping record
     * @param executionContext
     *            executionContext
     * @return persisted code table mapping record.
     */
    public CodeTableMap saveCodeTableMap(CodeTableMap codeTableMap, MethodExecutionContext executionContext) {
        // Caches are updated only after the save returns, and they receive the persisted instance
        // rather than the input.
        // Entries under the stored record's keys are removed first, so a changed item name,
        // mapped value or primary-out flag leaves no stale entry behind.
        CodeTableMap storedCodeTableMap = codeTableMap.getId() == null ? null : find(CodeTableMap.class, codeTableMap.getId());
        if (storedCodeTableMap != null) {
            removeCodeTableMapFromCaches(storedCodeTableMap);
        }
        CodeTableMap persistedCodeTableMap = super.save(codeTableMap, executionContext);
        putCodeTableMapToCaches(persistedCodeTableMap);
        return persistedCodeTableMap;
    }

    /**
     * Deletes code table mapping record.
     *
     * @param codeTableMap
     *            parameter with code table mapping record to be deleted
     * @param executionContext
     *            executionContext
     */
    public void deleteCodeTableMap(CodeTableMap codeTableMap, MethodExecutionContext executionContext) {
        // The database delete comes first, so if it throws the cached entries remain. The cache
        // keys for removal are built from the input's system, item name and mapped value.
        super.delete(codeTableMap, executionContext);
        removeCodeTableMapFromCaches(codeTableMap);
    }

    /**
     * @return all code table mapping records in database.
     */
    @Override
    public List<CodeTableMap> getAllCodeTablesMapping() {
        // Always queries the database. The caches are neither read nor updated.
        return getAllCodeTablesMappingFromDB();
    }

    /**
     * Gets mapping records for system and mapped value.
     *
     * @param systemCode
     *            system code
     * @param mappedValue
     *            mapped value
     * @return list of mappings for given mapped value
     */
    public List<CodeTableMap> getCodeTableMap(String systemCode, String mappedValue) {
        Assert.notNull(systemCode, "systemCode cannot be null!");
        Assert.notNull(mappedValue, "mappedValue cannot be null!");
        // Reads only the database and is limited neither to one code table nor to primary records,
        // so it can return several mappings for the same mapped value.
        String sql = "SELECT ctm FROM CodeTableMap ctm WHERE ctm.system = ? and ctm.mappedValue = ?";

        return runJPQLQuery(sql, CodeTableMap.class, new Object[]{systemCode, mappedValue});
    }

    /**
     * Gets all mapping records for code table.
     *
     * @param codeTableCode
     *            code table code
     * @return list of mapping records
     */
    public List<CodeTableMap> getCodeTableMapsByCodeTableCode(String codeTableCode) {
        Assert.notNull(codeTableCode, "codeTableCode cannot be null!");
        List<CodeTableMap> result = Lists.newArrayList();
        // The cache yields only primary-out records for this code. The database is queried only
        // when the cache yields nothing, and the query then returns every record for the code. For
        // example, a code whose records all have isPrimaryOut false has an empty inner map, so the
        // query runs on each call.
        Map<Pair<String, String>, CodeTableMap> map = codeTableMapCacheByCodeTableItemName.get(codeTableCode);
        if (map != null) {
            for (CodeTableMap codeTableMap : map.values()) {
                result.add(codeTableMap);
            }
        }

        if (result.isEmpty()) {
            String sql = "SELECT ctm FROM CodeTableMap ctm WHERE ctm.codeTableCode = ?";
            result = runJPQLQuery(sql, CodeTableMap.class, new Object[]{codeTableCode});
        }

        return result;
    }

    /**
     * Throws IllegalArgumentException with errorMsg unless a cscollateral/CodeTableMap system
     * property turns it off: either the global throwException flag or a flag named after the code
     * table code. A missing property counts as true, so with neither property defined the method
     * throws. Setting either property to false makes the lookup return null instead.
     */
    private void handleCodeNotExist(String codeTableCode, String errorMsg) {
        Boolean throwException = true;
        Boolean codeTableCodeOn = true;
        try {
            throwException = this.systemPropertyManager.getPropertyValueAsBoolean("cscollateral", "CodeTableMap", "throwException");
        } catch (final SystemPropertyNotFoundException e) {
        }
        try {
            codeTableCodeOn = this.systemPropertyManager.getPropertyValueAsBoolean("cscollateral", "CodeTableMap", codeTableCode);
        } catch (final SystemPropertyNotFoundException e) {
        }

        if (throwException && codeTableCodeOn) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    private void handleMappedValueNotExist(String systemCode, String codeTableCode, String mappedValue) {
        String errorMsg = "Codebook value not found for systemCode: " + systemCode + " codeTableCode: " + codeTableCode + " mappedValue: " + mappedValue;
        handleCodeNotExist(codeTableCode, errorMsg);
    }

    private void handleCodeTableItemNotExist(String systemCode, String codeTableCode, String codeTableItemName) {
        String errorMsg = "Codebook value not found for systemCode: " + systemCode + " codeTableCode: " + codeTableCode + " codeTableItemName: " + codeTableItemName;
        handleCodeNotExist(codeTableCode, errorMsg);
    }

    /**
     * Gets the primary-in {@link CodeTableMap} for mapped value in system, from cache or database.
     */
    public CodeTableMap getCodeTableMapByMappedValue(String systemCode, String codeTableCode, String mappedValue) {
        Assert.notNull(systemCode, "systemCode cannot be null!");
        Assert.notNull(codeTableCode, "codeTableCode cannot be null!");
        Assert.notNull(mappedValue, "mappedValue cannot be null!");
        CodeTableMap result = null;
        // The inner map is keyed by (system, mapped value) but also holds records that are not
        // primary-in, so each entry is checked for the system, value, code and isPrimaryIn true. A
        // cached record whose isPrimaryIn is false or null counts as a miss and sends the lookup
        // to the database.
        Map<Pair<String, String>, CodeTableMap> map = codeTableMapCacheByMappedValue.get(codeTableCode);
        if (map != null) {
            for (Map.Entry<Pair<String, String>, CodeTableMap> entry : map.entrySet()) {
                if (systemCode.equals(entry.getKey().getFirst()) && mappedValue.equals(entry.getKey().getSecond()) && codeTableCode.equals(entry.getValue().getCodeTableCode()) && Boolean.TRUE.equals(entry.getValue().getIsPrimaryIn())) {
                    result = entry.getValue();
                }
            }
        }
        if (result == null) {
            String sql = "SELECT ctm FROM CodeTableMap ctm WHERE ctm.system = ? and ctm.codeTableCode = ? and ctm.mappedValue = ? and ctm.isPrimaryIn = 1";
            // The query runs with COMMIT flush mode, so this lookup does not write unflushed
            // changes from the persistence context. The saved mode is set back right after the
            // query.
            FlushModeType glushModeType = getEntityManager().getFlushMode();
            getEntityManager().setFlushMode(FlushModeType.COMMIT);

            List<CodeTableMap> queryResult = runJPQLQuery(sql, CodeTableMap.class, new Object[]{systemCode, codeTableCode, mappedValue});

            getEntityManager().setFlushMode(glushModeType);
            if (queryResult != null && !queryResult.isEmpty()) {
                // Only the first row is used when several primary-in rows match. That row is then
                // cached under both its keys, so a later call for the same value finds it in the
                // cache.
                result = queryResult.get(0);
                putCodeTableMapToCaches(result);
            }
        }
        // Reached only after both the cache and the database miss. The method returns null here
        // only if handleCodeNotExist did not throw.
        if (result == null) {
            handleMappedValueNotExist(systemCode, codeTableCode, mappedValue);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public CodeTableMap getCodeTableMapByCodeTableItemName(String systemCode, String codeTableCode, String codeTableItemName) {
        Assert.notNull(systemCode, "systemCode cannot be null!");
        Assert.notNull(codeTableCode, "codeTableCode cannot be null!");
        Assert.notNull(codeTableItemName, "codeTableItemName cannot be null!");
        CodeTableMap result = null;
        Map<Pair<String, String>, CodeTableMap> map = codeTableMapCacheByCodeTableItemName.get(codeTableCode);
        if (map != null) {
            // A direct lookup by (system, item name). It can find only primary-out records,
            // because only those are put in this map.
            result = map.get(new Pair<String, String>(systemCode, codeTableItemName));
        }

        if (result == null) {
            // Like the cache, the query keeps only primary-out rows. The first row is cached,
            // which also puts it in the mapped-value cache.
            String sql = "SELECT ctm FROM CodeTableMap ctm WHERE ctm.system = ? and ctm.codeTableCode = ? and ctm.codeTableItemName = ? and ctm.isPrimaryOut = 1";
            List<CodeTableMap> queryResult = runJPQLQuery(sql, CodeTableMap.class, new Object[]{systemCode, codeTableCode, codeTableItemName});
            if (queryResult != null && !queryResult.isEmpty()) {
                result = queryResult.get(0);
                putCodeTableMapToCaches(result);
            }
        }

        if (result == null) {
            handleCodeTableItemNotExist(systemCode, codeTableCode, codeTableItemName);
        }

        return result;
    }

    /**
     * Gets {@link CodeTableMap} item name for mapped value in system.
     *
     * @param systemCode
     *            system code
     * @param codeTableCode
     *            code table code
     * @param mappedValue
     *            mapped value
     */
    @Override
    public String getCodeTableItemName(String systemCode, String codeTableCode, String mappedValue) {
        String result = null;
        // Null comes back only when nothing was found and handleCodeNotExist allowed it. The same
        // holds for getMappedValue.
        CodeTableMap codeTableMap = getCodeTableMapByMappedValue(systemCode, codeTableCode, mappedValue);
        if (codeTableMap != null) {
            result = codeTableMap.getCodeTableItemName();
        }
        return result;
    }

    /**
     * Gets {@link CodeTableMap} mapped value for code table item name in system.
     *
     * @param systemCode
     *            system code
     * @param codeTableCode
     *            code table code
     * @param codeTableItemName
     *            item name
     */
    @Override
    public String getMappedValue(String systemCode, String codeTableCode, String codeTableItemName) {
        String result = null;
        CodeTableMap codeTableMap = getCodeTableMapByCodeTableItemName(systemCode, codeTableCode, codeTableItemName);
        if (codeTableMap != null) {
            result = codeTableMap.getMappedValue();
        }
        return result;
    }

    /**
     * Every cache write goes through here, so both caches receive the same record.
     */
    private void putCodeTableMapToCaches(CodeTableMap codeTableMap) {
        putCodeTableMapToItemNameCache(codeTableMap);
        putCodeTableMapToMappedValueCache(codeTableMap);
    }

    private void removeCodeTableMapFromCaches(CodeTableMap codeTableMap) {
        removeCodeTableMapFromItemNameCache(codeTableMap);
        removeCodeTableMapFromMappedValueCache(codeTableMap);
    }

    private void putCodeTableMapToItemNameCache(CodeTableMap codeTableMap) {
        Map<Pair<String, String>, CodeTableMap> itemNameMap = codeTableMapCacheByCodeTableItemName.get(codeTableMap.getCodeTableCode());
        if (itemNameMap == null) {
            // A concurrent map, so entries can be added and removed while other callers iterate
            // it.
            itemNameMap = Maps.newConcurrentMap();
            codeTableMapCacheByCodeTableItemName.put(codeTableMap.getCodeTableCode(), itemNameMap);
        }
        // A record with isPrimaryOut null or false is left out of this map, so the item-name cache
        // never finds it.
        if (codeTableMap.getIsPrimaryOut() != null && codeTableMap.getIsPrimaryOut()) {
            itemNameMap.put(new Pair<String, String>(codeTableMap.getSystem(), codeTableMap.getCodeTableItemName()), codeTableMap);
        }
    }

    private void removeCodeTableMapFromItemNameCache(CodeTableMap codeTableMap) {
        Map<Pair<String, String>, CodeTableMap> itemNameMap = codeTableMapCacheByCodeTableItemName.get(codeTableMap.getCodeTableCode());
        if (itemNameMap != null) {
            // Removes only the entry under this record's own (system, item name) key. The inner
            // map itself stays, even when it becomes empty.
            itemNameMap.remove(new Pair<String, String>(codeTableMap.getSystem(), codeTableMap.getCodeTableItemName()));
        }
    }

    private void putCodeTableMapToMappedValueCache(CodeTableMap codeTableMap) {
        Map<Pair<String, String>, CodeTableMap> mappedValueMap = codeTableMapCacheByMappedValue.get(codeTableMap.getCodeTableCode());
        if (mappedValueMap == null) {
            mappedValueMap = Maps.newConcurrentMap();
            codeTableMapCacheByMappedValue.put(codeTableMap.getCodeTableCode(), mappedValueMap);
        }
        // Keyed by (system, mapped value) with no primary-in filter, so a later record with the
        // same pair replaces the earlier one.
        mappedValueMap.put(new Pair<String, String>(codeTableMap.getSystem(), codeTableMap.getMappedValue()), codeTableMap);
    }

    private void removeCodeTableMapFromMappedValueCache(CodeTableMap codeTableMap) {
        Map<Pair<String, String>, CodeTableMap> mappedValueMap = codeTableMapCacheByMappedValue.get(codeTableMap.getCodeTableCode());
        if (mappedValueMap != null) {
            mappedValueMap.remove(new Pair<String, String>(codeTableMap.getSystem(), codeTableMap.getMappedValue()));
        }
    }

    private List<CodeTableMap> getAllCodeTablesMappingFromDB() {
        // COMMIT mode keeps the full load from flushing pending changes. The previous mode is
        // restored after the query returns.
        FlushModeType previousFlushMode = getCrudManager().getEntityManager().getFlushMode();
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        List<CodeTableMap> codeTableMaps = runJPQLQuery("SELECT ctm FROM CodeTableMap ctm", CodeTableMap.class, new Object[0]);
        getCrudManager().getEntityManager().setFlushMode(previousFlushMode);
        return codeTableMaps;
    }

    @Override
    public String getMappedCodeValue(CodeTableMapSystem system, BusinessEntityHolder entity, String fieldName, String mappedValue) {
        if (mappedValue == null) {
            return null;
        }

        // The descriptor id comes from the entity when it is set. Otherwise it is built from the
        // WebdpModule annotation value, a slash and the class's simple name, so
        // @WebdpModule("abc") on class Foo gives "abc/Foo".
        String businessEntityDescriptorId = entity.getBusinessEntityDescriptorId() != null ? entity.getBusinessEntityDescriptorId() : entity.getClass().getAnnotation(WebdpModule.class).value() + "/" + entity.getClass().getSimpleName();
        // Resolves the field's code table code from its descriptor, then looks up the item name
        // for the mapped value in that code table.
        return getMappedCodeValue(system, getCodeNameForProperty(businessEntityDescriptorId, fieldName), mappedValue);
    }

    protected String getMappedCodeValue(CodeTableMapSystem system, String codeName, String mappedValue) {
        if (mappedValue == null) {
            return null;
        }

        // The enum constant's name is used as the system code, so records in the cache and the
        // database must use the same spelling.
        return getCodeTableItemName(system.name(), codeName, mappedValue);
    }

    private String getCodeNameForProperty(String businessEntityDescriptorId, String fieldName) {
        BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(businessEntityDescriptorId, fieldName);
        // Only fields whose descriptor type is CodeBaseField have a code table. Any other field,
        // an unknown field or a descriptor without a code yields null, which is then passed as the
        // code table code to the null check in getCodeTableMapByMappedValue.
        if (item != null && "CodeBaseField".equals(item.getFieldType())) {
            CodeBaseFieldDescriptor descriptor = (CodeBaseFieldDescriptor) item.getDescriptor();
            return descriptor != null ? descriptor.getCodeBaseCode() : null;
        }
        return null;

    }

}
