package expression;

/**
 * A choice; exp holds the alternatives (see ExpressionFactory.createChoice).
 */
public class ChoiceExpression extends UnaryExpression {

    public ChoiceExpression(Expression exp) {
        super(exp);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onChoice(this);
    }
}
