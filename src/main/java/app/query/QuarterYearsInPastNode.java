package app.query;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QuarterYearsInPastNode implements Node {

    private Object millis = null;
    DateTime startTime;
    private Integer quarters;

    private NodeType type = NodeType.QUATER_YEARS_IN_PAST_NODE;

    public QuarterYearsInPastNode(Integer quarters){
        // Midnight UTC on the first day of the current quarter.
        startTime = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfMonth(1);
        startTime = startTime.withMonthOfYear((startTime.getMonthOfYear() - 1) / 3 * 3 + 1);
        this.quarters = quarters;
        // The count is subtracted as quarters: 2 gives the first day of the quarter two quarters
        // back, as epoch milliseconds. A null count fails on unboxing.
        millis = startTime.minusMonths(3 * quarters).getMillis();
    }


    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public NodeType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return millis;
    }
}
