package expression;

/**
 * A node of a grammar expression tree; accept calls the visitor method for its own kind.
 */
public abstract class Expression {

    /** The empty expression. */
    public static final Expression EMPTY = new EmptyExpression();

    public abstract void accept(ExpressionVisitor visitor);
}
