package expression;

/**
 * Builds compound expressions.
 */
public class ExpressionFactory {

    /**
     * A choice between a and b; the pair is held as an OptionalExpression (a, or else b).
     */
    public Expression createChoice(Expression a, Expression b) {
        return new ChoiceExpression(new OptionalExpression(a, b));
    }
}
