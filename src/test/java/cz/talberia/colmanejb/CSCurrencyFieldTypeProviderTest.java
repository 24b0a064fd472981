/*
 * Checks the currency field type the way the WebDP host finds it. The classpath is scanned for
 * classes annotated with EntityFieldTypeProvider, and the found class is created through its
 * no-argument constructor. Its key, wrapped field type and its labels in Czech and English are
 * then checked, the labels read through the universal language bean.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.annotation.EntityFieldTypeProvider;
import hu.appello.webdp.model.businessentity.field.FieldType;
import hu.appello.webdp.util.ScannerUtils;

/** The currency field type as the WebDP host registers it: found by its annotation, keyed, labelled and handled as a code-list field. */
public class CSCurrencyFieldTypeProviderTest {

    @Test
    public void hostFindsTheCurrencyFieldTypeAndLabelsItInBothLanguages() throws Exception {
        List<Class<?>> providers = ScannerUtils.getClassesWithAnnotation(EntityFieldTypeProvider.class, getClass().getClassLoader());
        // The found list is the failure message, so a failing run shows which providers were
        // found.
        assertTrue(providers.toString(), providers.contains(CSCurrencyFieldTypeProvider.class));
        // The instance is created by reflection from the scanned class object, not with new.
        CSCurrencyFieldTypeProvider provider = (CSCurrencyFieldTypeProvider) providers.get(providers.indexOf(CSCurrencyFieldTypeProvider.class))
                .getDeclaredConstructor().newInstance();
        UniversalLanguageManager texts = ContainerTestSupport.lookup("UniversalLanguageManagerBean", UniversalLanguageManager.class);

        assertEquals("CSCurrencyField", provider.getKey());
        assertEquals(FieldType.CodeBaseField.name(), provider.getWrappedProviderFieldType());
        // Both labels are read under the one id the provider returns, once for each language code.
        assertEquals("Měna", texts.getValue(provider.getUniversalLanguageId(), "cs"));
        assertEquals("Currency", texts.getValue(provider.getUniversalLanguageId(), "en"));
    }
}
