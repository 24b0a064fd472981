/*
 * Declares a field type provider keyed CSCurrencyField, whose wrapped provider is selected by the
 * CodeBaseField type name, and reports cscollateral/CurrencyField as its language id.
 */
package cz.talberia.colmanejb;

import hu.appello.webdp.ejb.fieldtypeprovider.FieldTypeProviderWrapper;
import hu.appello.webdp.model.annotation.EntityFieldTypeProvider;
import hu.appello.webdp.model.businessentity.field.FieldType;

@EntityFieldTypeProvider
public class CSCurrencyFieldTypeProvider extends FieldTypeProviderWrapper {

    /**
     * Uses the enum constant's name, so renaming CodeBaseField changes the wrapped type this
     * returns.
     */
    protected String getWrappedProviderFieldType() {
        return FieldType.CodeBaseField.name();
    }

    @Override
    public String getKey() {
        return "CSCurrencyField";
    }

    @Override
    public String getUniversalLanguageId() {
        return "cscollateral/CurrencyField";
    }
}
