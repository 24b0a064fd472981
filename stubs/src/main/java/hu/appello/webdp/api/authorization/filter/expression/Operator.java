/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization.filter.expression;

/** Operators of an {@link OperationExpression} with their JPQL form. */
public enum Operator {

    EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_OR_EQUAL("<="), GREATER(">"), GREATER_OR_EQUAL(">="),
    LIKE("like"), IN("in"), NOT_IN("not in"), AND("and"), OR("or");

    private final String jpql;

    Operator(String jpql) {
        this.jpql = jpql;
    }

    public String getJpql() {
        return jpql;
    }
}
