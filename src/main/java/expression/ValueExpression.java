package expression;

/**
 * A value expression over left and right.
 */
public class ValueExpression extends BinaryExpression {

    public ValueExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onValue(this);
    }
}
