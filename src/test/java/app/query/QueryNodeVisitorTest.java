/*
 * Checks that date-range query nodes report the start of their range through the Visitor
 * interface, with Joda-Time's clock fixed so the expected start instants never change. RangeStarts
 * records each visited node's value under its node type. releaseClock returns Joda-Time to the
 * system clock after each test.
 */
package app.query;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;

public class QueryNodeVisitorTest {

    /** Reads each node's value through the visitor, keyed by the node's type. */
    private static class RangeStarts implements Visitor {
        /**
         * Each node type has one entry, so a second visit of the same type would replace the first
         * value.
         */
        final Map<NodeType, Object> starts = new HashMap<>();

        @Override public void visit(QuarterYearsInPastNode node) { starts.put(node.getType(), node.getValue()); }
        @Override public void visit(VariableNode node) { starts.put(node.getType(), node.getValue()); }
        @Override public void visit(WeeksInPastNode node) { starts.put(node.getType(), node.getValue()); }
    }

    @After
    public void releaseClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void nodesGiveTheStartOfTheirRangeThroughTheVisitor() {
        // Wednesday, 15 May 2024, in the second quarter.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 5, 15, 10, 30, DateTimeZone.UTC).getMillis());
        // accept hands each node to the matching visit overload, which reads the node's value.
        RangeStarts visitor = new RangeStarts();

        new WeeksInPastNode(2).accept(visitor);
        new QuarterYearsInPastNode(2).accept(visitor);

        // The week of 15 May starts on Monday 13 May. Two weeks earlier is Monday 29 April at
        // midnight UTC.
        assertEquals(new DateTime(2024, 4, 29, 0, 0, DateTimeZone.UTC).getMillis(), visitor.starts.get(NodeType.WEEKS_IN_PAST_NODE));
        // 15 May falls in the quarter that starts on 1 April. Two quarters earlier starts on 1
        // October 2023.
        assertEquals(new DateTime(2023, 10, 1, 0, 0, DateTimeZone.UTC).getMillis(), visitor.starts.get(NodeType.QUATER_YEARS_IN_PAST_NODE));
    }

    @Test(expected = ValueException.class)
    public void variableNeverSetHasNoValue() {
        // A VariableNode whose variable was never set throws ValueException as soon as its value
        // is read.
        new VariableNode("@columnId/amount").accept(new RangeStarts());
    }
}
