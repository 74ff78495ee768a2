package expression;

/**
 * An expression with two children.
 */
public abstract class BinaryExpression extends Expression2 {

    public final Expression2 left;

    public final Expression2 right;

    protected BinaryExpression(Expression2 left, Expression2 right) {
        this.left = left;
        this.right = right;
    }
}
