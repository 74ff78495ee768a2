package app.query;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QuarterYearsInPastNode implements Node2 {

    private Object millis = null;
    DateTime startTime;
    private Integer quarters;

    private NodeType type = NodeType.QUATER_YEARS_IN_PAST_NODE;

    public QuarterYearsInPastNode(Integer quarters){
        // Midnight UTC on January 1 of the current year.
        startTime = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfYear(1);
        this.quarters = quarters;
        // The count is subtracted as years: 2 gives January 1 two years back, as epoch
        // milliseconds. A null count fails on unboxing.
        millis = startTime.minusYears(quarters).getMillis();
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
