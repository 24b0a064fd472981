/*
 * Tests CodeTableMapManager lookups against mappings saved through the bean itself in system
 * "ESB". It covers a round trip from item name to mapped value and back, null answers for
 * non-primary records in a code table whose system property is "false", and an edited mapping that
 * resolves only under its new value. The bean is looked up once per class and shared by all three
 * tests. Each test uses its own code table, so their rows do not collide.
 */
package cz.talberia.colmanejb.codetablemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.SystemPropertyEntity;

public class CodeTableMapManagerBeanTest {

    private static CodeTableMapManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CodeTableMapManagerBean", CodeTableMapManager.class);
    }

    /**
     * Stores the mapping through saveCodeTableMap and returns the saved instance, so a caller can
     * edit it and save it again.
     */
    private static CodeTableMap map(String codeTable, String itemName, String mappedValue, boolean primaryIn, boolean primaryOut) {
        CodeTableMap map = new CodeTableMap();
        ContainerTestSupport.with(map, "system", "ESB");
        ContainerTestSupport.with(map, "codeTableCode", codeTable);
        ContainerTestSupport.with(map, "codeTableItemName", itemName);
        ContainerTestSupport.with(map, "mappedValue", mappedValue);
        ContainerTestSupport.with(map, "isPrimaryIn", primaryIn);
        ContainerTestSupport.with(map, "isPrimaryOut", primaryOut);
        return bean.saveCodeTableMap(map, ContainerTestSupport.systemContext());
    }

    @Test
    public void savedMappingTranslatesBothWays() {
        map("T1_COUNTRY", "CZ", "203", true, true);
        assertEquals("203", bean.getMappedValue("ESB", "T1_COUNTRY", "CZ"));
        assertEquals("CZ", bean.getCodeTableItemName("ESB", "T1_COUNTRY", "203"));
    }

    @Test
    public void onlyPrimaryRecordsAnswerAndAMissOfASwitchedOffCodeTableGivesNull() throws Exception {
        // A "false" BooleanField property for the T1_CURRENCY code table, with an id made of
        // module, section and reference name. It is saved before the mapping, so the lookups below
        // run with it in place.
        SystemPropertyEntity off = new SystemPropertyEntity();
        off.setId("cscollateral/CodeTableMap/T1_CURRENCY");
        off.setModuleName("cscollateral");
        off.setSection("CodeTableMap");
        off.setReferenceName("T1_CURRENCY");
        off.setValue("false");
        off.setFieldType("BooleanField");
        ContainerTestSupport.crud().save(off, ContainerTestSupport.systemContext());
        // Neither primary flag is set, and both lookup directions are expected to give null.
        map("T1_CURRENCY", "CZK", "CZK-OLD", false, false);

        assertNull(bean.getMappedValue("ESB", "T1_CURRENCY", "CZK"));
        assertNull(bean.getCodeTableItemName("ESB", "T1_CURRENCY", "CZK-OLD"));
    }

    @Test
    public void anEditedMappingIsNoLongerFoundUnderItsOldValue() {
        map("T1_REGION", "PRG", "19", true, true);
        // The second mapping sits in the same code table as PRG, so the edit below must leave PRG
        // untouched.
        CodeTableMap edited = map("T1_REGION", "BRN", "62", true, true);
        assertEquals("BRN", bean.getCodeTableItemName("ESB", "T1_REGION", "62"));
        // Only mappedValue changes on the already-saved instance, so saving again updates that row
        // rather than adding one.
        ContainerTestSupport.with(edited, "mappedValue", "64");
        bean.saveCodeTableMap(edited, ContainerTestSupport.systemContext());

        assertEquals("BRN", bean.getCodeTableItemName("ESB", "T1_REGION", "64"));
        // Two rows remain, PRG and the edited BRN, which shows the edit did not add a third.
        assertEquals(2, bean.getCodeTableMapsByCodeTableCode("T1_REGION").size());
        // The old value 62 must no longer resolve, so any lookup data for the previous value has
        // to be replaced on update.
        assertNull(bean.getCodeTableItemName("ESB", "T1_REGION", "62"));
    }
}
