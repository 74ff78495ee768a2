/*
 * Turns a week count into the epoch milliseconds of midnight UTC on the Monday that many weeks
 * before the current week's Monday, fixed once at construction.
 */
package app.query;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public class WeeksInPastNode implements Node{

    private Object millis = null;
    DateTime startTime;
    private Integer weeks;

    private NodeType type = NodeType.WEEKS_IN_PAST_NODE;

    public WeeksInPastNode(Integer weeks){
        // The ISO week runs Monday to Sunday, so on a Sunday this moves six days back, not
        // forward.
        startTime = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);
        this.weeks = weeks;
        millis = startTime.minusWeeks(weeks).getMillis();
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
        return millis; // miliseconds
    }
}
