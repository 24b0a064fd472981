package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colmanapi.DefaultValueManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;

public class DefaultValueManagerBeanTest {

    private BusinessEntityDescriptorItem item(String field) throws Exception {
        return ContainerTestSupport.lookup("BusinessEntityManagerBean", BusinessEntityManager.class)
                .getBusinessEntityItemEntity("cscollateral/CodeTableMap", field);
    }

    @After
    public void clearDefaults() throws Exception {
        for (String field : new String[] {"system", "isPrimaryIn"}) {
            if (item(field) != null) {
                item(field).setDefaultValue(null);
            }
        }
    }

    @Test
    public void emptyFieldsTakeTheirDefaultsAndFilledOnesStay() throws Exception {
        DefaultValueManager bean = ContainerTestSupport.lookup("DefaultValueManagerBean", DefaultValueManager.class);
        item("system").setDefaultValue("ESB");
        item("isPrimaryIn").setDefaultValue("TRUE");
        CodeTableMap map = new CodeTableMap();
        ContainerTestSupport.with(map, "isPrimaryIn", Boolean.FALSE);

        CodeTableMap result = bean.setDefaultValues(map);

        assertEquals("ESB", result.getSystem());
        assertEquals(Boolean.FALSE, result.getIsPrimaryIn());
    }
}
