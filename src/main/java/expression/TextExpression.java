/*
 * A childless leaf node; accepting a visitor calls its onText method.
 */
package expression;

/**
 * Text content.
 */
public class TextExpression extends Expression {

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onText(this);
    }
}
