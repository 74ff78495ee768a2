package expression;

/**
 * A data expression over left and right.
 */
public class DataExpression extends BinaryExpression {

    public DataExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onData(this);
    }
}
