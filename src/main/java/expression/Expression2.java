package expression;

/**
 * A node of a grammar expression tree; accept calls the visitor method for its own kind.
 */
public abstract class Expression2 {

    /** The empty expression. */
    public static final Expression2 EMPTY = new EmptyExpression();

    public abstract void accept(ExpressionVisitor visitor);
}
