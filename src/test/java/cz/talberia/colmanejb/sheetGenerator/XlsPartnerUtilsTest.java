/*
 * Checks that setPartnersExportSheetNamingSymbolAndSortThem reorders the list in place and
 * rewrites each symbol as a letter followed by a dot. The partners are built in memory and never
 * saved.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanejb.ContainerTestSupport;

public class XlsPartnerUtilsTest {

    /**
     * The person is not saved; the bean works only on the in-memory objects.
     */
    private static Partner partner(String name, String symbol) {
        Person person = new Person();
        ContainerTestSupport.with(person, "unifiedName", name);
        person.setExportSheetNamingSymbol(symbol);
        return person;
    }

    @Test
    public void partnersGetFreeLettersInNameOrderAndKeepTheirOwn() throws Exception {
        XlsPartnerUtils bean = ContainerTestSupport.lookup("XlsPartnerUtils", XlsPartnerUtils.class);
        Partner gama = partner("Gama", "A");
        Partner beta = partner("Beta", null);
        Partner alfa = partner("Alfa", "x1");
        List<Partner> partners = new ArrayList<>(Arrays.asList(beta, gama, alfa));

        bean.setPartnersExportSheetNamingSymbolAndSortThem(partners);

        // Gama already held A, keeps it and comes first. Alfa and Beta follow in name order and
        // get B and C; Alfa's x1 is replaced, not kept.
        assertEquals(Arrays.asList(gama, alfa, beta), partners);
        assertEquals("A.", gama.getExportSheetNamingSymbol());
        assertEquals("B.", alfa.getExportSheetNamingSymbol());
        assertEquals("C.", beta.getExportSheetNamingSymbol());
    }
}
