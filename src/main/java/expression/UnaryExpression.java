package expression;

/**
 * An expression with one child. The child may be set after construction, so that a tree can refer
 * back to itself.
 */
public abstract class UnaryExpression extends Expression2 {

    public Expression2 exp;

    protected UnaryExpression(Expression2 exp) {
        this.exp = exp;
    }
}
