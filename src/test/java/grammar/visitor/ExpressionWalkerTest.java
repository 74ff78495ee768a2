/*
 * Tests that the expression walker reports a named expression that reaches itself through nested
 * expressions without passing a reference. It also tests that a loop through a ReferenceExpression
 * is not reported. The Errors context records each report's message id and first argument and
 * counts the locators passed with it.
 */
package grammar.visitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

import expression.ElementExpression;
import expression.GroupExpression;
import expression.NamedExpression;
import expression.OptionalExpression;
import expression.ReferenceExpression;
import expression.TextExpression;

public class ExpressionWalkerTest {

    /**
     * Each name gets a fresh empty LocatorImpl, so the test can count how many locations a report
     * carries without real source positions.
     */
    private static class Errors extends GrammarContext {
        final List<Object[]> reported = new ArrayList<>();
        int locators;

        @Override
        public Locator getLocator(NamedExpression exp) {
            return new LocatorImpl();
        }

        @Override
        public void reportError(Locator[] locations, String messageId, Object[] args) {
            // Counts locations across all reports; only args[0], the loop path, is kept.
            locators += locations.length;
            reported.add(new Object[]{messageId, args[0]});
        }
    }

    @Test
    public void loopWithoutReferenceIsReportedWithItsNames() {
        // a = optional(text, element(b)); b = group(a): a reaches itself without a reference.
        NamedExpression a = new NamedExpression("a", null);
        NamedExpression b = new NamedExpression("b", new GroupExpression(a));
        // Set after b is built, because b's group already needs a; this closes the loop a →
        // element(b) → group(a).
        a.exp = new OptionalExpression(new TextExpression(), new ElementExpression(b));
        Errors errors = new Errors();

        ExpressionWalker.visit(errors, a);

        assertEquals(1, errors.reported.size());
        // The loop is reported once, with the names on it joined by " > ".
        assertArrayEquals(new Object[]{"GrammarReader.Abstract.RunAwayExpression", "a > b"}, errors.reported.get(0));
        // Two locators, one for each name on the loop, a and b.
        assertEquals(2, errors.locators);
    }

    @Test
    public void loopThroughReferenceIsNotReported() {
        NamedExpression a = new NamedExpression("a", null);
        // The loop a → element → reference(a) passes a reference, so the walker does not report
        // it.
        a.exp = new ElementExpression(new ReferenceExpression(a));
        Errors errors = new Errors();

        ExpressionWalker.visit(errors, a);

        assertTrue(errors.reported.isEmpty());
    }
}
