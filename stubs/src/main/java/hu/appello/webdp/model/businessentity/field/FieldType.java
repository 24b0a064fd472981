/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field;

/** Kinds of entity fields. */
public enum FieldType {

    StringField, NumberField, DateField, BooleanField, CodeBaseField, MultiSelectCodeBaseField, RelationField
}
