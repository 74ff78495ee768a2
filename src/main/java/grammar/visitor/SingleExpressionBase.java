package grammar.visitor;

import expression.Expression;

/**
 * Holds one expression, given by getExpression.
 */
public abstract class SingleExpressionBase {

    protected abstract Expression getExpression();
}
