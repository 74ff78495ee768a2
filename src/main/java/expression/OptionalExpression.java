/*
 * A two-child node; ExpressionFactory.createChoice wraps one inside a ChoiceExpression, and its
 * accept dispatches to onOptional.
 */
package expression;

/**
 * Left, or else right.
 */
public class OptionalExpression extends BinaryExpression {

    public OptionalExpression(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onOptional(this);
    }
}
