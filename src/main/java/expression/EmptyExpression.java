package expression;

/**
 * The empty expression (Expression2.EMPTY).
 */
public class EmptyExpression extends Expression2 {

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onEmpty(this);
    }
}
