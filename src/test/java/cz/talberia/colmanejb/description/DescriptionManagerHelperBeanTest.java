/*
 * Checks the code-list display lookup: a code registered in setUp is shown by its text, an unknown
 * code is shown as itself, and a null code gives an empty string or, when the third argument is
 * true, null.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colmanapi.description.DescriptionManagerHelper;
import cz.talberia.colmanejb.ContainerTestSupport;

public class DescriptionManagerHelperBeanTest {

    private static DescriptionManagerHelper bean;

    /**
     * Runs once for the class, so both tests share the looked-up bean and the registered RED
     * entry.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("DescriptionManagerHelperBean", DescriptionManagerHelper.class);
        ContainerTestSupport.codeElement("cscollateral", "T1_Colour", "RED", null, "Cervena");
    }

    @Test
    public void displayNameIsTheCodesTextInTheLanguage() {
        assertEquals("Cervena", bean.getDisplayNameCZ("T1_Colour", "RED"));
    }

    @Test
    public void unknownCodeIsShownAsItselfAndNoCodeAsEmptyOrNull() {
        assertEquals("BLUE", bean.getDisplayNameCZ("T1_Colour", "BLUE"));
        assertEquals("", bean.getDisplayNameCZ("T1_Colour", null));
        assertNull(bean.getDisplayNameCZ("T1_Colour", null, true));
    }
}
