/*
 * A one-child wrapper node whose accept hands itself to the visitor's onGroup method.
 */
package expression;

/**
 * A group around exp.
 */
public class GroupExpression extends UnaryExpression {

    public GroupExpression(Expression exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onGroup(this);
    }
}
