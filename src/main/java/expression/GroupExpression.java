package expression;

/**
 * A group around exp.
 */
public class GroupExpression extends UnaryExpression {

    public GroupExpression(Expression2 exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onGroup(this);
    }
}
