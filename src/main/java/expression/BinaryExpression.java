/*
 * Base for expressions with two operands, held in public final fields that are set once through
 * the constructor.
 */
package expression;

/**
 * An expression with two children.
 */
public abstract class BinaryExpression extends Expression {

    public final Expression left;

    public final Expression right;

    protected BinaryExpression(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }
}
