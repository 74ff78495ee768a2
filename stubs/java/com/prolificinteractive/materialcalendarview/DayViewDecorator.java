// Stands in for material-calendarview 2.x (its API is served by no registry here): a small working replacement of the members the app calls.
package com.prolificinteractive.materialcalendarview;

/** Changes the look of the days it matches; applied each time the month grid is drawn. */
public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
