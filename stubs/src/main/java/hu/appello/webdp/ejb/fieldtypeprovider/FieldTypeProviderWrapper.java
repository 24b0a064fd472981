/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.fieldtypeprovider;

/** A custom field type that behaves as another (wrapped) field type under its own key and label. */
public abstract class FieldTypeProviderWrapper {

    /** The field type handled like this one, e.g. {@code CodeBaseField}. */
    protected abstract String getWrappedProviderFieldType();

    /** The key of this field type. */
    public abstract String getKey();

    /** The universal-language id of its label. */
    public abstract String getUniversalLanguageId();
}
