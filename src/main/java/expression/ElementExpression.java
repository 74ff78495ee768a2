package expression;

/**
 * An element with the content expression exp.
 */
public class ElementExpression extends UnaryExpression {

    public ElementExpression(Expression exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onElement(this);
    }
}
