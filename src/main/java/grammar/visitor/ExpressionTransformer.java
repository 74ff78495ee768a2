package grammar.visitor;

import expression.Expression;

/**
 * Folds expressions into one: combine joins the result so far (null at first) with the next one,
 * and getEmpty stands for no expression.
 */
public abstract class ExpressionTransformer {

    /** The context whose factory builds the combined expressions. */
    protected GrammarContext owner;

    protected abstract Expression combine(Expression me, Expression other);

    protected abstract Expression getEmpty();
}
