package expression;

/**
 * A list of values matching exp.
 */
public class ListExpression extends UnaryExpression {

    public ListExpression(Expression exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onList(this);
    }
}
