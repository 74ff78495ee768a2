// Stands in for material-calendarview 2.x (its API is served by no registry here): a small working replacement of the members the app calls.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A month grid: a header with arrows to the previous and next month and the month's name, a row of week-day names starting on the
 * first day of the week, and six weeks of days that can be selected (none, single, multiple or a range). Decorators change the
 * days they match each time the grid is drawn.
 */
public class MaterialCalendarView extends LinearLayout {
    /** Which days outside the shown month, outside the minimum/maximum, or disabled by a decorator are shown (flags). */
    public static final int SHOW_NONE = 0;
    public static final int SHOW_OTHER_MONTHS = 1;
    public static final int SHOW_OUT_OF_RANGE = 2;
    public static final int SHOW_DECORATED_DISABLED = 4;
    public static final int SHOW_DEFAULTS = SHOW_DECORATED_DISABLED;
    public static final int SHOW_ALL = SHOW_OTHER_MONTHS | SHOW_OUT_OF_RANGE | SHOW_DECORATED_DISABLED;

    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;
    public static final int SELECTION_MODE_MULTIPLE = 2;
    public static final int SELECTION_MODE_RANGE = 3;

    private static final int WEEKS = 6;

    public interface OnDateSelectedListener {
        void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
    }

    private final TextView monthTitle;
    private final ImageView leftArrow;
    private final ImageView rightArrow;
    private final TextView[] weekDays = new TextView[7];
    private final CheckedTextView[] days = new CheckedTextView[7 * WEEKS];
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final TreeSet<LocalDate> selected = new TreeSet<>();
    private State state = new State(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek(), null, null);
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private LocalDate rangeStart;
    private Locale currentLocale = Locale.getDefault();
    private int weekDayTextColor = Color.BLACK;
    private int weekDayBackgroundColor = Color.TRANSPARENT;
    private int selectionColor = Color.rgb(0x33, 0x99, 0xcc);
    private int showOtherDates = SHOW_DEFAULTS;
    private int selectionMode = SELECTION_MODE_SINGLE;
    private OnDateSelectedListener dateListener;
    private OnRangeSelectedListener rangeListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        // The stub styles the calendar only from code: it reads no mcv_ XML attributes from attrs
        // (selection colour, showOtherDates, first day of week and so on), whereas the library
        // reads them in its constructor.
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = row();
        leftArrow = arrow(true);
        rightArrow = arrow(false);
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        header.addView(leftArrow);
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(rightArrow);
        // Months change only through these arrows or setCurrentDate; the library shows months in a
        // swipeable pager, so a swipe to the next month does nothing here.
        leftArrow.setOnClickListener(v -> showMonth(month.minusMonths(1)));
        rightArrow.setOnClickListener(v -> showMonth(month.plusMonths(1)));
        LinearLayout names = row();
        for (int i = 0; i < 7; i++) {
            weekDays[i] = cell(names, new TextView(context));
        }
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout line = row();
            for (int i = 0; i < 7; i++) {
                int index = week * 7 + i;
                days[index] = cell(line, new CheckedTextView(context));
                days[index].setOnClickListener(v -> onDayClicked(firstShownDay().plusDays(index)));
            }
        }
        render();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private <T extends TextView> T cell(LinearLayout row, T view) {
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 12, 0, 12);
        row.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    private ImageView arrow(boolean left) {
        Path path = new Path();
        path.moveTo(left ? 1 : 0, 0);
        path.lineTo(left ? 0 : 1, 0.5f);
        path.lineTo(left ? 1 : 0, 1);
        path.close();
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 1, 1));
        shape.setIntrinsicWidth(36);
        shape.setIntrinsicHeight(36);
        shape.getPaint().setColor(Color.DKGRAY);
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(shape);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    /** The settings fixed together: first day of the week and the selectable bounds. */
    public class State {
        final DayOfWeek firstDayOfWeek;
        final CalendarDay minimumDate;
        final CalendarDay maximumDate;

        State(DayOfWeek firstDayOfWeek, CalendarDay minimumDate, CalendarDay maximumDate) {
            this.firstDayOfWeek = firstDayOfWeek;
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    /** Changes to the state, applied to the calendar by commit. */
    public class StateBuilder {
        private DayOfWeek firstDayOfWeek;
        private CalendarDay minimumDate;
        private CalendarDay maximumDate;

        StateBuilder(State from) {
            firstDayOfWeek = from.firstDayOfWeek;
            minimumDate = from.minimumDate;
            maximumDate = from.maximumDate;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDayOfWeek = day;
            return this;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            minimumDate = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            maximumDate = day;
            return this;
        }

        /** Applies the state: days out of the bounds are unselected and the shown month moves inside them. */
        public void commit() {
            state = new State(firstDayOfWeek, minimumDate, maximumDate);
            selected.removeIf(d -> !inRange(d));
            rangeStart = null;
            showMonth(month);
        }
    }

    public State state() {
        return state;
    }

    private boolean inRange(LocalDate day) {
        return (state.minimumDate == null || !day.isBefore(state.minimumDate.getDate()))
                && (state.maximumDate == null || !day.isAfter(state.maximumDate.getDate()));
    }

    private void showMonth(LocalDate anyDay) {
        LocalDate first = anyDay.withDayOfMonth(1);
        if (state.minimumDate != null && first.isBefore(state.minimumDate.getDate().withDayOfMonth(1))) {
            first = state.minimumDate.getDate().withDayOfMonth(1);
        }
        if (state.maximumDate != null && first.isAfter(state.maximumDate.getDate())) {
            first = state.maximumDate.getDate().withDayOfMonth(1);
        }
        month = first;
        render();
    }

    private LocalDate firstShownDay() {
        return month.with(TemporalAdjusters.previousOrSame(state.firstDayOfWeek));
    }

    private void onDayClicked(LocalDate day) {
        switch (selectionMode) {
            case SELECTION_MODE_SINGLE:
                selected.clear();
                selected.add(day);
                render();
                fireDate(day, true);
                break;
            case SELECTION_MODE_MULTIPLE:
                boolean now = selected.add(day) || !selected.remove(day);
                render();
                fireDate(day, now);
                break;
            case SELECTION_MODE_RANGE:
                if (rangeStart == null) {
                    selected.clear();
                    selected.add(day);
                    rangeStart = day;
                    render();
                    fireDate(day, true);
                } else {
                    LocalDate from = day.isBefore(rangeStart) ? day : rangeStart;
                    LocalDate to = day.isBefore(rangeStart) ? rangeStart : day;
                    rangeStart = null;
                    selected.clear();
                    for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                        selected.add(d);
                    }
                    render();
                    if (rangeListener != null) {
                        rangeListener.onRangeSelected(this, getSelectedDates());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void fireDate(LocalDate day, boolean isSelected) {
        if (dateListener != null) {
            dateListener.onDateSelected(this, CalendarDay.from(day), isSelected);
        }
    }

    /** Draws the header, the week-day names and the days of the shown month with their decorations. */
    private void render() {
        monthTitle.setText(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", currentLocale)));
        leftArrow.setEnabled(state.minimumDate == null || month.isAfter(state.minimumDate.getDate()));
        rightArrow.setEnabled(state.maximumDate == null || month.plusMonths(1).isBefore(state.maximumDate.getDate().plusDays(1)));
        for (int i = 0; i < 7; i++) {
            weekDays[i].setText(state.firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, currentLocale));
            weekDays[i].setTextColor(weekDayTextColor);
            weekDays[i].setBackgroundColor(weekDayBackgroundColor);
        }
        LocalDate first = firstShownDay();
        for (int i = 0; i < days.length; i++) {
            LocalDate day = first.plusDays(i);
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(CalendarDay.from(day))) {
                    decorator.decorate(facade);
                }
            }
            boolean inMonth = day.getMonth() == month.getMonth();
            boolean inRange = inRange(day);
            boolean shown = (inMonth || (showOtherDates & SHOW_OTHER_MONTHS) != 0)
                    && (inRange || (showOtherDates & SHOW_OUT_OF_RANGE) != 0)
                    && (!facade.daysDisabled || (showOtherDates & SHOW_DECORATED_DISABLED) != 0);
            SpannableString text = new SpannableString(String.valueOf(day.getDayOfMonth()));
            for (Object span : facade.spans) {
                text.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            CheckedTextView view = days[i];
            view.setText(text);
            // Day text colours are fixed to black for the shown month and gray for other months,
            // whereas the library takes them from its date text appearance, which an app can
            // change.
            view.setTextColor(inMonth ? Color.BLACK : Color.GRAY);
            view.setBackground(facade.selectionDrawable != null ? facade.selectionDrawable : defaultSelection());
            view.setChecked(selected.contains(day));
            view.setEnabled(inRange && !facade.daysDisabled && selectionMode != SELECTION_MODE_NONE);
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private Drawable defaultSelection() {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(selectionColor);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_checked}, circle);
        return drawable;
    }

    public void addDecorators(DayViewDecorator... added) {
        Collections.addAll(decorators, added);
        render();
    }

    /** Applies the decorators again, e.g. after their settings changed. */
    public void invalidateDecorators() {
        render();
    }

    public void setDateSelected(CalendarDay day, boolean isSelected) {
        if (day == null) {
            return;
        }
        if (isSelected) {
            selected.add(day.getDate());
        } else {
            selected.remove(day.getDate());
        }
        render();
    }

    public void clearSelection() {
        selected.clear();
        rangeStart = null;
        render();
    }

    /** The selected days in date order. */
    public List<CalendarDay> getSelectedDates() {
        List<CalendarDay> list = new ArrayList<>();
        for (LocalDate day : selected) {
            list.add(CalendarDay.from(day));
        }
        return list;
    }

    /** One of the SELECTION_MODE_ values; a change keeps at most what the new mode allows. */
    public void setSelectionMode(int mode) {
        selectionMode = mode;
        rangeStart = null;
        if (mode == SELECTION_MODE_NONE) {
            selected.clear();
        } else if (mode == SELECTION_MODE_SINGLE && selected.size() > 1) {
            LocalDate last = selected.last();
            selected.clear();
            selected.add(last);
        }
        render();
    }

    /** SHOW_ flags. */
    public void setShowOtherDates(int flags) {
        showOtherDates = flags;
        render();
    }

    /** The first day of the shown month. */
    public CalendarDay getCurrentMonth() {
        return CalendarDay.from(month);
    }

    public CalendarDay getCurrentDate() {
        return CalendarDay.from(month);
    }

    /** Shows the month of the day. */
    public void setCurrentDate(CalendarDay day) {
        if (day != null) {
            showMonth(day.getDate());
        }
    }

    public TextView getMonthTitle() {
        return monthTitle;
    }

    public ImageView getLeftArrow() {
        return leftArrow;
    }

    public ImageView getRightArrow() {
        return rightArrow;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    /** The language of the month and week-day names. */
    public void setCurrentLocale(Locale locale) {
        currentLocale = locale;
        render();
    }

    public int getWeekDayTextColor() {
        return weekDayTextColor;
    }

    public void setWeekDayTextColor(int color) {
        weekDayTextColor = color;
        render();
    }

    public int getWeekDayBackgroundColor() {
        return weekDayBackgroundColor;
    }

    public void setWeekDayBackgroundColor(int color) {
        weekDayBackgroundColor = color;
        render();
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    /** The colour of the circle behind a selected day that no decorator gives a background. */
    public void setSelectionColor(int color) {
        selectionColor = color;
        render();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        rangeListener = listener;
    }
}
