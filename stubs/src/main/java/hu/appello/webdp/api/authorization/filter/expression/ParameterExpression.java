/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization.filter.expression;

/** A named query parameter, bound from the parameter map of the query. */
public class ParameterExpression implements Expression {

    private static final long serialVersionUID = 1L;

    private final String parameterName;

    public ParameterExpression(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    @Override
    public String toJpql(String alias) {
        return ":" + parameterName;
    }
}
