/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization.filter.expression;

/** A field (property path) of the queried entity. */
public class FieldExpression implements Expression {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public FieldExpression(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toJpql(String alias) {
        return alias + "." + fieldName;
    }
}
