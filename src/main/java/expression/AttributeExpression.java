package expression;

/**
 * An attribute with the content expression exp.
 */
public class AttributeExpression extends UnaryExpression {

    public AttributeExpression(Expression exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onAttribute(this);
    }
}
