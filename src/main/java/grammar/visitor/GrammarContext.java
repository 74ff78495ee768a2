package grammar.visitor;

import org.xml.sax.Locator;

import expression.ExpressionFactory;
import expression.NamedExpression;

/**
 * The context a grammar is read in: it builds expressions, knows where a named expression was
 * declared and takes the errors found.
 */
public abstract class GrammarContext {

    public final ExpressionFactory factory = new ExpressionFactory();

    /** Where exp was declared, or null when unknown. */
    public abstract Locator getLocator(NamedExpression exp);

    public abstract void reportError(Locator[] locations, String messageId, Object[] args);
}
