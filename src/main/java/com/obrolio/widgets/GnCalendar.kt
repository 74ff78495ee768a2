/*
 * Wraps a month calendar view as a layout-driven widget whose look, range and selection rules come
 * from gn: attributes, and whose data is the set of selected days. invokeObrolioMethod matches
 * attributes by name and only stores or applies their values. setupWidget then wires tag-defined
 * actions to the date and range listeners and calls createView, which commits the week start and
 * the minimum and maximum dates and attaches the three day decorators. Data moves through setData,
 * addData and getData as a DtRowsColumn of DtDate rows holding milliseconds since the epoch,
 * converted to and from whole epoch days. The weekend decorator reads the outer colors each time
 * it decorates, while the other two keep copies taken in createView.
 */
package com.obrolio.widgets

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View

import com.talrovik.ag.storage.api.forms.FirstDayOfWeek
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.entities.datatypes.DtDate
import com.obrolio.entities.datatypes.DtRowsColumn
import com.obrolio.entities.datatypes.DtText
import com.obrolio.storage.GnValue
import com.obrolio.layout.LayoutXmlInflater
import com.obrolio.widgets.configuration.GnLanguageChange
import com.obrolio.widgets.configuration.GnWidgetDataChanges
import com.obrolio.widgets.configuration.GnWidgetLifeCycle
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import java.util.Date
import java.util.Locale

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate

import app.diagnostics.TagUtils
import app.action.ActionHandler
import app.action.ExpressionEvaluator
import app.model.ActionSet
import logging.Logger

class GnCalendar : MaterialCalendarView, GnWidgetLifeCycle, GnWidgetDataChanges, GnLanguageChange {

    constructor(ctx: Context, orientation: Int) : super(ctx)
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    private val TAG = GnDatePicker::class.java.name

    private var onDateChangedAction: String? = null
    private var onDateRangeChangedAction: String? = null

    var globalEvent: ActionHandler? = null

    private var minDate: CalendarDay? = null
    private var maxDate: CalendarDay? = null
    /**
     * Each decorator captures today's date when it is constructed, and none is attached to the
     * calendar until createView runs.
     */
    private var currentDayDecorator: CurrentDayDecorator = CurrentDayDecorator()
    private var currentMonthDayDecorator: CurrentMonthDayDecorator = CurrentMonthDayDecorator()
    private var weekendDecorator: WeekendDayDecorator = WeekendDayDecorator()

    /**
     * These text colors are copied into the decorators only in createView, so gn: color attributes
     * must be set before setupWidget for them to take effect.
     */
    private var currentDayTextColor = Color.WHITE
    private var currentMonthDayTextColor = Color.WHITE
    /**
     * Starts with whatever weekDayBackgroundColor holds when the view is built.
     * gn:weekendBackgroundColor replaces it, and the weekend decorator reads it again on every
     * decorate call.
     */
    private var weekendBackgroundColor = weekDayBackgroundColor

    /**
     * createView and onLanguageChange uppercase its value() and pass it to DayOfWeek.valueOf, so
     * it must spell a DayOfWeek constant name or that call throws IllegalArgumentException.
     */
    private var firstDayOfWeekValue: FirstDayOfWeek = FirstDayOfWeek.MONDAY

    var isWidgetEnabled = true


    /**
     * Only sets the disabled flag on each decorator and then invalidates them. Each decorate call
     * therefore runs again and passes the flag to setDaysDisabled for the days that decorator
     * covers.
     */
    override fun setEnabled(state: Boolean) {
        currentDayDecorator!!.isDayDisabled(!state)
        currentMonthDayDecorator!!.isDayDisabled(!state)
        weekendDecorator!!.isDayDisabled(!state)
        invalidateDecorators()
    }

    private fun createView() {

        // Each edit() builder is committed on its own. This first one sets the week start,
        // uppercasing the stored value to match the DayOfWeek constant names.
        val builder = state().edit()

        builder.setFirstDayOfWeek(DayOfWeek.valueOf(firstDayOfWeekValue.value().uppercase())).commit()
        // Built from the application's language code in the same way that onLanguageChange
        // rebuilds it.
        currentLocale = Locale(ObrolioLauncherApplication.getLocaleCode())

        // A bound is applied only if gn:s_minDate or gn:s_maxDate was parsed earlier; otherwise
        // the calendar keeps its own limits.
        if (minDate != null)
            state().edit().setMinimumDate(minDate)
                .commit()
        if (maxDate != null)
            state().edit().setMaximumDate(maxDate)
                .commit()

        // The colors are copied at this point, so later changes to the fields don't reach these
        // two decorators unless createView runs again.
        currentDayDecorator!!.setDayTextColor(currentDayTextColor)
        currentMonthDayDecorator!!.setDayTextColor(currentMonthDayTextColor)

        // These are the decorator instances that setEnabled flags and that the color fields feed.
        addDecorators(currentDayDecorator, currentMonthDayDecorator, weekendDecorator)
    }

    /**
     * Paints Saturdays and Sundays with a background rectangle, and on checked days lays a
     * selection circle over it.
     */
    inner class WeekendDayDecorator : DayViewDecorator {

        private var date: CalendarDay? = null
        private var disabled = false
        private var dayTextColor = Color.WHITE

        init {
            date = CalendarDay.today()
        }


        @TargetApi(21)
        private fun generateRippleDrawable(color: Int, bounds: Rect): Drawable {
            val colorStateList = ColorStateList.valueOf(color)
            val shapeDrawable = generateCircleDrawable(Color.WHITE)
            return RippleDrawable(colorStateList, null, shapeDrawable)
        }

        private fun generateCircleDrawable(color: Int): Drawable {
            val shapeDrawable = ShapeDrawable(OvalShape())
            shapeDrawable.paint.color = color
            return shapeDrawable
        }

        private fun generateRectangleDrawable(color: Int): Drawable {
            val shapeDrawable = ShapeDrawable(RectShape())
            shapeDrawable.paint.color = color
            return shapeDrawable
        }


        /**
         * Builds a fresh StateListDrawable for each decoration, so the current
         * weekendBackgroundColor and selectionColor are used. The checked state must be added
         * before the empty state set, because the first matching state wins and an empty set
         * matches every state.
         */
        override fun decorate(view: DayViewFacade) {
            val stateListDrawable = StateListDrawable()
            // weekend background with the selection circle on top when checked
            val drawableChecked = LayerDrawable(arrayOf(generateRectangleDrawable(weekendBackgroundColor), generateCircleDrawable(selectionColor)))
            stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), drawableChecked)
            stateListDrawable.addState(intArrayOf(), generateRectangleDrawable(weekendBackgroundColor))
            view.k(stateListDrawable)
            view.setDaysDisabled(disabled)
        }

        override fun shouldDecorate(day: CalendarDay?): Boolean {
            // Matches by day-of-week name, so the week-start setting doesn't change which days
            // count as weekend. A null day throws at the !! assertion.
            return if (date != null) day!!.date.dayOfWeek.name == "SUNDAY" || day.date.dayOfWeek.name == "SATURDAY" else false
        }

        fun setDate(date: LocalDate?) {
            this.date = CalendarDay.from(date)
        }

        fun isDayDisabled(isDisabled: Boolean) {
            this.disabled = isDisabled
        }

        fun setDayTextColor(color: Int) {
            this.dayTextColor = color
        }

    }

    /**
     * Marks only the stored date, which is today unless setDate changes it: the text is bold, 1.4
     * times the normal size and drawn in dayTextColor.
     */
    inner class CurrentDayDecorator : DayViewDecorator {

        private var date: CalendarDay? = null
        private var disabled = false
        private var dayTextColor = Color.WHITE

        init {
            date = CalendarDay.today()
        }

        /**
         * Compares against the CalendarDay captured at construction or by setDate; the stored date
         * doesn't move forward on its own after midnight.
         */
        override fun shouldDecorate(day: CalendarDay?): Boolean {
            return if (date != null) day == date else false
        }

        override fun decorate(view: DayViewFacade) {
            view.addSpan(StyleSpan(Typeface.BOLD));
            view.addSpan(RelativeSizeSpan(1.4f));
            view.addSpan(ForegroundColorSpan(dayTextColor));

            view.setDaysDisabled(disabled);
        }

        fun setDate(date: LocalDate?) {
            this.date = CalendarDay.from(date)
        }

        fun isDayDisabled(isDisabled: Boolean) {
            this.disabled = isDisabled
        }

        fun setDayTextColor(color: Int) {
            this.dayTextColor = color
        }

    }

    /**
     * shouldDecorate accepts every day that differs from the stored date, so this colors all days
     * except the one the current-day decorator handles.
     */
    inner class CurrentMonthDayDecorator : DayViewDecorator {

        private var date: CalendarDay? = null
        private var disabled = false
        private var dayTextColor = Color.WHITE

        init {
            date = CalendarDay.today()
        }

        override fun shouldDecorate(day: CalendarDay?): Boolean {
            return if (date != null) day != date else false
        }

        override fun decorate(view: DayViewFacade) {
            view.addSpan(ForegroundColorSpan(dayTextColor));
            view.setDaysDisabled(disabled);
        }

        fun setDate(date: LocalDate?) {
            this.date = CalendarDay.from(date)
        }

        fun isDayDisabled(isDisabled: Boolean) {
            this.disabled = isDisabled
        }


        fun setDayTextColor(color: Int) {
            this.dayTextColor = color
        }
    }


    /**
     * Adds selections without clearing existing ones. The data must be a ROWSCOLUMN value whose
     * rows are DtDate, since any other row type fails the cast with ClassCastException. Null data
     * or any other type is ignored, and true is returned in every case.
     */
    override fun addData(data: GnValue?): Boolean {
        if (data != null){
            if (data.dataType == DataType.ROWSCOLUMN){
                val rowColumnDataType =  (data as DtRowsColumn)
                for (date in rowColumnDataType.rowsColumn){
                    // Integer division drops the time of day: 90_000_000 ms and 86_400_000 ms both
                    // give epoch day 1.
                    val dt = date as DtDate
                    // milliseconds to epoch days
                    setDateSelected(CalendarDay.from(LocalDate.ofEpochDay(dt.date/1000/60/60/24)), true)
                }
            }
        }

        return true
    }

    /**
     * Returns each selected day as a DtDate holding midnight UTC in milliseconds, so epoch day 1
     * becomes 86_400_000. Passing the result back through addData selects the same days.
     */
    override fun getData(): GnValue {
        val rowsColumn = DtRowsColumn()
        val dates = selectedDates
        for (calendarDay in dates){
            val date = DtDate()
            // toEpochDay returns a Long, so the whole product is computed in Long and can't
            // overflow Int.
            val seconds = calendarDay.date.toEpochDay() * 24 * 60 * 60 * 1000
            date.date = seconds
            rowsColumn.addRow(date)
        }
        return rowsColumn
    }

    override fun getDataType(): DataType {
        return DataType.ROWSCOLUMN
    }

    /**
     * Returns true for the attribute names handled here and false for any other. Color values go
     * through Color.parseColor, which throws IllegalArgumentException on text it can't parse.
     * Values kept in fields, such as text colors, bounds and week start, reach the view only when
     * createView runs from setupWidget.
     */
    override fun invokeObrolioMethod(
        appId: String?,
        androidElement: View?,
        attributeName: String?,
        attributeValue: String?,
        parser: LayoutXmlInflater?
    ): Boolean {

        when (attributeName) {
            "gn:headerBackgroundColor" -> {
                monthTitle.setBackgroundColor(Color.parseColor(attributeValue))
                return true
            }
            "gn:headerTextColor" -> {
                monthTitle.setTextColor(Color.parseColor(attributeValue))
                return true;
            }
            "gn:weekdayTextColor" -> {
                weekDayTextColor = Color.parseColor(attributeValue);
                return true
            }
            "gn:weekdayBackgroundColor" -> {
                weekDayBackgroundColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:weekendBackgroundColor" -> {
                weekendBackgroundColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:currentDayTextColor" -> {
                currentDayTextColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:currentMonthDayTextColor" -> {
                currentMonthDayTextColor = Color.parseColor(attributeValue)
                return true;
            }
            "gn:selectionColor" -> {
                selectionColor = Color.parseColor(attributeValue)
                return true
            }
            "gn:arrowColorFilter" -> {
                // Uses the same color and SRC_IN mode on both arrows, so each arrow keeps its
                // alpha shape and only its color changes.
                getLeftArrow().setColorFilter(Color.parseColor(attributeValue), PorterDuff.Mode.SRC_IN)
                getRightArrow().setColorFilter(Color.parseColor(attributeValue), PorterDuff.Mode.SRC_IN)
                return true
            }
            "gn:showOtherDates" ->{
                // Unknown or null values fall back to SHOW_ALL, and "decorated_disabled" and
                // "defaults" both map to SHOW_DEFAULTS.
                setShowOtherDates(when(attributeValue){
                    "all" -> SHOW_ALL
                    "none" -> SHOW_NONE
                    "other_months" -> SHOW_OTHER_MONTHS
                    "out_of_range" -> SHOW_OUT_OF_RANGE
                    "decorated_disabled","defaults" -> SHOW_DEFAULTS
                    else -> SHOW_ALL
                })
                return  true
            }
            "gn:selectionMode" ->{
                // Unrecognised or null values fall back to single selection.
                setSelectionMode(when (attributeValue){
                    "none" -> SELECTION_MODE_NONE
                    "single" -> SELECTION_MODE_SINGLE
                    "multiple" -> SELECTION_MODE_MULTIPLE
                    "range" -> SELECTION_MODE_RANGE
                    else -> SELECTION_MODE_SINGLE
                })
                return true
            }
            "gn:s_minDate" -> {
                // Date's deprecated getters count years from 1900 and months from 0, hence the
                // +1900 and +1 for CalendarDay.from, which takes a calendar year and a 1-based
                // month. The local variable shadows the field, so the assignment needs this.
                var minDate = Date(GnDatePicker.createDate(attributeValue))
                this.minDate = CalendarDay.from(minDate.year + 1900, minDate.month + 1, minDate.date)
                return true
            }
            "gn:s_maxDate" -> {
                var maxDate = Date(GnDatePicker.createDate(attributeValue))
                this.maxDate = CalendarDay.from(maxDate.year + 1900, maxDate.month + 1 , maxDate.date)
                return true
            }
            "gn:firstDayOfWeek" ->{
                // Evaluates the attribute as an expression with this widget as context. Only a
                // DtText with non-null text changes the setting; any other result keeps the
                // previous value, which is MONDAY by default.
                val dt = ExpressionEvaluator.evaluate(null, this, attributeValue)
                if (dt != null && dt is DtText){
                    if (dt.text != null)
                        firstDayOfWeekValue = FirstDayOfWeek.fromValue(dt.text)
                }
                return true
            }
        }
        return false
    }

    override fun onAllMethodsInvoked(androidElement: View?) {

    }

    override fun onLanguageChange() {
        // Read before anything changes: firstDate is the month before the visible one, so moving
        // there and back is a real change of month in both steps.
        val firstDate = CalendarDay.from(this.currentMonth.date.minusMonths(1))
        val secondDate = CalendarDay.from(this.currentMonth.date)

        // Rebuilds the locale and recommits the week start, as createView does, so both follow the
        // new language.
        currentLocale = Locale(ObrolioLauncherApplication.getLocaleCode())

        val builder = state().edit()
        builder.setFirstDayOfWeek(DayOfWeek.valueOf(firstDayOfWeekValue.value().uppercase())).commit()
        // switching months forces the calendar to redraw with the new locale
        currentDate = firstDate
        currentDate = secondDate

    }

    override fun setGlobalEventHandlerReference(glEvHandler: ActionHandler?) {
        globalEvent = glEvHandler
    }


    /**
     * Replaces rather than appends: clearing first means the selection ends up as exactly the days
     * in data, or empty when data is null or not ROWSCOLUMN.
     */
    override fun setData(data: GnValue?): Boolean {
        clearSelection()
        addData(data)
        return true
    }

    override fun removeWidget() {

    }

    override fun backLoad() {

    }

    override fun layoutConfiguration(): Map<Any, Any>? {
        return null
    }

    override fun storageConfiguration(): Map<Any, Any>? {
        return null
    }

    /**
     * Each listener is registered only when the tag holds the matching key, and the action text is
     * kept in a field that is read when the event fires. Events go to globalEvent, so nothing runs
     * unless setGlobalEventHandlerReference has supplied one.
     */
    override fun setupWidget(){
        onDateChangedAction = TagUtils.findTagValue("gn:act_setOnDate", this.tag)?.also {
            setOnDateChangedListener { widget, date, selected ->
                Logger.log(Logger.LogCategory.ACTION, TAG, "DateChangedActionExecution: gn:act_setOnDate executed!")
                val actionSet = ActionSet()
                actionSet.name = "gn:act_setOnDate"
                actionSet.action = onDateChangedAction
                // Here this is the calendar, because also passes its receiver as it and the
                // listener lambda has no receiver of its own.
                globalEvent?.executeAction(actionSet, this)
            }
        }

        onDateRangeChangedAction = TagUtils.findTagValue("gn:act_setOnDateRange", this.tag)?.also {
            setOnRangeSelectedListener { widget, dates ->
                Logger.log(Logger.LogCategory.ACTION, TAG, "DateRangeChangedActionExecution: gn:act_setOnDateRange executed!")
                val actionSet = ActionSet()
                actionSet.name = "gn:act_setOnDateRange"
                actionSet.action = onDateRangeChangedAction
                globalEvent?.executeAction(actionSet, this)
            }
        }

        // Runs last so attribute values set through invokeObrolioMethod are already in place.
        createView()
    }

    override fun onSetTagComplete(tag: Any?) {

    }


}
