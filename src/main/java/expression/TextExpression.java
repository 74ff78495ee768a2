package expression;

/**
 * Text content.
 */
public class TextExpression extends Expression2 {

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onText(this);
    }
}
