package expression;

/**
 * An expression with one child. The child may be set after construction, so that a tree can refer
 * back to itself.
 */
public abstract class UnaryExpression extends Expression {

    public Expression exp;

    protected UnaryExpression(Expression exp) {
        this.exp = exp;
    }
}
