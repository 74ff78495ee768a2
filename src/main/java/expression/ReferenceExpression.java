package expression;

/**
 * A reference to the expression exp, which may be set once the target exists.
 */
public class ReferenceExpression extends UnaryExpression {

    public ReferenceExpression(Expression exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onRef(this);
    }
}
