/*
 * Tests CollateralSubtypeSettingsManager filtering and appraisal method parsing. Filtering runs on
 * the bean's caches, so loadCaches is called after new settings are stored; a null filter argument
 * puts no limit on that field. The allowed appraisal methods are parsed from a comma-separated
 * string that has spaces around its entries.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralSubtypeSettingsManagerBeanTest {

    private static CollateralSubtypeSettings settings(String code, String collateralClass, String appraisalMethods) throws Exception {
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        ContainerTestSupport.with(settings, "collateralCode", code);
        ContainerTestSupport.with(settings, "collateralClass", collateralClass);
        ContainerTestSupport.with(settings, "allowedAppraisalMethods", appraisalMethods);
        return ContainerTestSupport.crud().save(settings, ContainerTestSupport.systemContext());
    }

    @Test
    public void cachedSettingsAreFilteredByTheGivenFields() throws Exception {
        CollateralSubtypeSettingsManager bean = ContainerTestSupport.lookup("CollateralSubtypeSettingsManagerBean",
                CollateralSubtypeSettingsManager.class);
        // Two settings share a class and differ only in code, so the code filter alone tells them
        // apart.
        settings("T1C1", "T1_REAL_ESTATE", null);
        settings("T1C2", "T1_REAL_ESTATE", null);
        // Caches are reloaded after saving, so the lookups below see the two new rows.
        bean.loadCaches();

        // Code and class are given and the rest are null, so only T1C2 should match.
        List<CollateralSubtypeSettings> found = bean.getCollateralSubtypeSettings("T1C2", "T1_REAL_ESTATE", null, null, null);

        assertEquals(1, found.size());
        assertEquals("T1C2", found.get(0).getCollateralCode());
        // With only the class given, both rows match.
        assertEquals(2, bean.getCollateralSubtypeSettings(null, "T1_REAL_ESTATE", null, null, null).size());
    }

    @Test
    public void firstListedAppraisalMethodIsTheDefaultAndOnlyListedOnesAreAllowed() throws Exception {
        CollateralSubtypeSettingsManager bean = ContainerTestSupport.lookup("CollateralSubtypeSettingsManagerBean",
                CollateralSubtypeSettingsManager.class);
        // The spaces around the entries check that they are trimmed.
        CollateralSubtypeSettings settings = settings("T1C3", "T1_MOVABLE", " MARKET , INCOME");

        // The default is the first entry after trimming.
        assertEquals("MARKET", bean.getDefaultAppraisalMethod(settings));
        assertTrue(bean.isAllowedAppraisalMethod("INCOME", settings));
        // COST is not in the list, so it is not allowed.
        assertFalse(bean.isAllowedAppraisalMethod("COST", settings));
    }
}
