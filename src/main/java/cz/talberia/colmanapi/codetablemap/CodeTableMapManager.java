/*
 * Local EJB contract for mapping code table items to the values of named systems. It extends
 * CachingManager, loads caches, saves and deletes mappings, and translates between item names and
 * mapped values.
 */
package cz.talberia.colmanapi.codetablemap;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.cache.CachingManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code CodeTableMapManagerBean}.
 */
@Local
public interface CodeTableMapManager extends CachingManager {

    void loadCaches();

    CodeTableMap saveCodeTableMap(CodeTableMap codeTableMap, MethodExecutionContext executionContext);

    void deleteCodeTableMap(CodeTableMap codeTableMap, MethodExecutionContext executionContext);

    List<CodeTableMap> getAllCodeTablesMapping();

    List<CodeTableMap> getCodeTableMap(String systemCode, String mappedValue);

    List<CodeTableMap> getCodeTableMapsByCodeTableCode(String codeTableCode);

    CodeTableMap getCodeTableMapByMappedValue(String systemCode, String codeTableCode, String mappedValue);

    CodeTableMap getCodeTableMapByCodeTableItemName(String systemCode, String codeTableCode, String codeTableItemName);

    /**
     * This method and the next translate in opposite directions for one system and code table:
     * this one maps a mapped value to an item name, and the next maps an item name to a mapped
     * value.
     */
    String getCodeTableItemName(String systemCode, String codeTableCode, String mappedValue);

    String getMappedValue(String systemCode, String codeTableCode, String codeTableItemName);

    /**
     * Takes an entity and a field name instead of a code table code.
     */
    String getMappedCodeValue(CodeTableMapSystem system, BusinessEntityHolder entity, String fieldName, String mappedValue);
}
