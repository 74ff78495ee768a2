package grammar.visitor;

import expression.Expression2;

/**
 * Holds one expression, given by getExpression.
 */
public abstract class SingleExpressionBase {

    protected abstract Expression2 getExpression();
}
