/*
 * A leaf node with no children; accepting a visitor calls its onEmpty method.
 */
package expression;

/**
 * The empty expression (Expression.EMPTY).
 */
public class EmptyExpression extends Expression {

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onEmpty(this);
    }
}
