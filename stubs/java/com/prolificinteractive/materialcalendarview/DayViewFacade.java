// Stands in for material-calendarview 2.x (its API is served by no registry here): a small working replacement of the members the app calls.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** What the decorators of one day ask for: text spans, a selection background and whether the day can be tapped. */
public final class DayViewFacade {
    final List<Object> spans = new ArrayList<>();
    Drawable selectionDrawable;
    boolean daysDisabled;

    /** Adds a span over the day's number. */
    public void addSpan(Object span) {
        spans.add(span);
    }

    /** Sets the day's background, a state list that may hold a state_checked entry for a selected day (the name the app calls). */
    public void k(Drawable drawable) {
        selectionDrawable = drawable;
    }

    public void setDaysDisabled(boolean daysDisabled) {
        this.daysDisabled = daysDisabled;
    }
}
