/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization.filter.expression;

/** {@code left operator right}, e.g. {@code e.id = :entityId}. */
public class OperationExpression implements Expression {

    private static final long serialVersionUID = 1L;

    private final Expression left;
    private final Expression right;
    private final Operator operator;

    public OperationExpression(Expression left, Expression right, Operator operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public Operator getOperator() {
        return operator;
    }

    @Override
    public String toJpql(String alias) {
        String r = right.toJpql(alias);
        if (operator == Operator.IN || operator == Operator.NOT_IN) {
            r = "(" + r + ")";
        }
        return "(" + left.toJpql(alias) + " " + operator.getJpql() + " " + r + ")";
    }
}
