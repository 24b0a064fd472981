/*
 * Checks that getItemNew turns path and display-name pairs into screen items resolved against the
 * CodeElement descriptor. Paths the descriptor lacks are skipped, and a null display name falls
 * back to the item's own name.
 */
package cz.talberia.colmanejb.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cz.talberia.colmanapi.ScreenInfoElement;
import cz.talberia.colmanapi.util.ConfigHelperManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.util.Pair;

public class ConfigHelperManagerBeanTest {

    @Test
    public void screenItemsFollowThePathsAndSkipUnknownOnes() throws Exception {
        ConfigHelperManager bean = ContainerTestSupport.lookup("ConfigHelperManagerBean", ConfigHelperManager.class);
        BusinessEntityDescriptor descriptor = ContainerTestSupport.lookup("BusinessEntityManagerBean", BusinessEntityManager.class)
                .getBusinessEntity(CodeElement.class);

        // Three pairs go in: a nested path through codeBase, a path the descriptor lacks and a
        // path with a null display name; the result is copied into a list so it can be indexed.
        List<ScreenInfoElement> items = new ArrayList<>(bean.getItemNew(descriptor, Arrays.asList(
                new Pair<String, String>("codeBase.id", "Code list"),
                new Pair<String, String>("noSuchField", "Nothing"),
                new Pair<String, String>("description", null))));

        // The unknown path is dropped, and the other two keep their input order.
        assertEquals(2, items.size());
        assertEquals("codeBase.id", items.get(0).getPath());
        assertEquals("Code list", items.get(0).getDisplayName());
        // For the nested path the item is the field named by the last segment, id.
        assertEquals("id", items.get(0).getItem().getReferenceName());
        // With a null display name, the item's universal display name is used.
        assertEquals(items.get(1).getItem().getDisplayNameUniv(), items.get(1).getDisplayName());
    }
}
