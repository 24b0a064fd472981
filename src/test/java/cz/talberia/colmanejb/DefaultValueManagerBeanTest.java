/*
 * Checks that the default value bean fills empty fields of an entity from the defaults held on its
 * business entity descriptor items. The text of each default is turned into the field's type.
 * Defaults are set on the items fetched from the business entity bean before the call and cleared
 * after, so later tests start without them.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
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
            // An item may be missing for a field, hence the null check before clearing.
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
        // Filled beforehand, so FALSE must survive the TRUE default, while the empty system field
        // takes ESB.
        ContainerTestSupport.with(map, "isPrimaryIn", Boolean.FALSE);

        CodeTableMap result = bean.setDefaultValues(map);

        assertEquals("ESB", result.getSystem());
        assertEquals(Boolean.FALSE, result.getIsPrimaryIn());
    }

    @Test
    public void aNumberFieldTakesItsDefaultWithADecimalComma() throws Exception {
        BusinessEntityDescriptorItem claimValue = ContainerTestSupport.lookup("BusinessEntityManagerBean", BusinessEntityManager.class)
                .getBusinessEntityItemEntity("cscollateral/AccountBlockage", "claimValue");
        claimValue.setDefaultValue("15,5");
        try {
            AccountBlockage result = ContainerTestSupport.lookup("DefaultValueManagerBean", DefaultValueManager.class).setDefaultValues(new AccountBlockage());

            // assertEquals on BigDecimal uses equals, so scale counts too: "15,5" must become
            // exactly 15.5, and 15.50 would fail.
            assertEquals(new BigDecimal("15.5"), result.getClaimValue());
        } finally {
            claimValue.setDefaultValue(null);
        }
    }
}
