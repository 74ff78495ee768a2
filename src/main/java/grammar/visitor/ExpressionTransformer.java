package grammar.visitor;

import expression.Expression2;

/**
 * Folds expressions into one: combine joins the result so far (null at first) with the next one,
 * and getEmpty stands for no expression.
 */
public abstract class ExpressionTransformer {

    /** The context whose factory builds the combined expressions. */
    protected AppContext owner;

    protected abstract Expression2 combine(Expression2 me, Expression2 other);

    protected abstract Expression2 getEmpty();
}
