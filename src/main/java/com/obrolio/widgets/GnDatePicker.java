/*
 * Shows a single date and exchanges it as an epoch-millisecond value, bounding the selectable
 * range with relative expressions such as "current", "minus7" or "plus3". When the tag is set,
 * onSetTagComplete installs the change listener. setupWidget then reads the validation rules and
 * the change action from the tag, applies the bounds, and only afterwards raises
 * isSetupWidgetDone. Once the flag is up, each date change is debounced for 100 ms on the main
 * looper before "gn:act_setOnDate" is sent to globalEvent. Bound strings set through
 * invokeObrolioMethod are only stored, so they must arrive before setupWidget to take effect.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import logging.Logger;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.diagnostics.TagUtils;

import app.action.ActionHandler;

import app.model.ActionSet;

import app.validation.ValidationRunner;

public class GnDatePicker extends DatePicker implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {

    private static String TAG = GnDatePicker.class.getName();
    /**
     * Keywords read by createDate: "current" must match exactly, while "minus" and "plus" are
     * matched as substrings and the rest of the string is read as a day count.
     */
    public static final String DATE_CURRENT = "current";
    public static final String DATE_MINUS_CUR = "minus";
    public static final String DATE_PLUS_CUR = "plus";

    ActionHandler globalEvent;

    /**
     * Stays false while setupWidget applies the bounds, so dateChangeListener ignores any change
     * until setup has finished.
     */
    boolean isSetupWidgetDone = false;

    private String onDateChangedAction = null;
    /**
     * One handler per widget; reusing its single message id is what lets a burst of changes
     * collapse into one action.
     */
    DateChangedActionExecution dateChangedActionExecution = new DateChangedActionExecution();

    /**
     * Raw bound expressions, stored by sets_maxDate and sets_minDate and turned into milliseconds
     * by createDate only when setMinMaxDate runs.
     */
    private String maxDate;
    private String minDate;

    private Context context;

    /**
     * Stays null until setupWidget parses the tag.
     */
    List<ValidationDefinition> validationDefinitions = null;

    public GnDatePicker(Context context) {
        super(context);
        this.context = context;
        // Recolors the spinner children that the platform DatePicker has already built by this
        // point.
        changeTextColor(this, "#9f9f9f" );
    }

    public GnDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        changeTextColor(this, "#9f9f9f" );
    }

    /**
     * Recursively walks the view tree. NumberPicker is itself a ViewGroup, so it is tested first:
     * it gets text and divider colors and is not descended into. Other TextViews, including
     * EditTexts, get only a text color, and any other ViewGroup is recursed into. Color.parseColor
     * throws IllegalArgumentException on a string it cannot parse.
     */
    public static void changeTextColor(ViewGroup viewGroup, String color){
        for(int i = 0; i < viewGroup.getChildCount(); ++i) {
            View nextChild = viewGroup.getChildAt(i);
            if (nextChild instanceof NumberPicker) {
                NumberPicker np = (NumberPicker) nextChild;
                setNumberPickerTextColor(np, Color.parseColor(color));
                setNumberPickerDividerColor(np, Color.parseColor(color));
            } else if (nextChild instanceof TextView) {
                ((TextView) nextChild).setTextColor(Color.parseColor(color));
            } else if (nextChild instanceof ViewGroup) {
                changeTextColor((ViewGroup) nextChild, color);
            }
        }
    }

    /**
     * Resolves an expression to midnight of the local current day, shifted by whole 24-hour days.
     * For example, "minus7" strips to "7", and 7 × 86,400,000 = 604,800,000 ms is subtracted. A
     * non-numeric remainder makes Long.valueOf throw NumberFormatException.
     */
    public static long createDate(String pDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date date = calendar.getTime();

        if (pDate.equals(DATE_CURRENT)) {
            return date.getTime();
        } else if (pDate.contains(DATE_MINUS_CUR)) {
            // The int product 1000*60*60*24 (86,400,000) fits in an int, and it is widened to long
            // before it is multiplied by the day count.
            return (new Date(date.getTime() - (1000 * 60 * 60 * 24 * Long.valueOf(pDate.replace(DATE_MINUS_CUR, ""))))).getTime();
        }else if (pDate.contains(DATE_PLUS_CUR)) {
            return (new Date(date.getTime() + (1000 * 60 * 60 * 24 * Long.valueOf(pDate.replace(DATE_PLUS_CUR, ""))))).getTime();
        }

        // Any other string falls through to -1 rather than throwing.
        return -1;
    }

    /**
     * Bound to the main looper, so the action runs on the UI thread whichever thread posted.
     * globalEvent must already be set by setGlobalEventHandlerReference before the first message
     * is handled.
     */
    class DateChangedActionExecution extends Handler {
        DateChangedActionExecution() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.log(Logger.LogCategory.ACTION, getLogTag(), "DateChangedActionExecution: gn:act_setOnDate executed!");

            ActionSet actionSet = new ActionSet();
            actionSet.setActionKey("gn:act_setOnDate");
            actionSet.setActionValue(getDateChangedAction(GnDatePicker.this));
            globalEvent.executeAction(actionSet, GnDatePicker.this);
        }

        /**
         * Drops any pending message before posting a new one. Three changes 50 ms apart therefore
         * fire a single action, 100 ms after the last change.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    @SuppressLint("NewApi")
    DatePicker.OnDateChangedListener dateChangeListener = (view, year, monthOfYear, dayOfMonth) -> {
        if (onDateChangedAction != null && isSetupWidgetDone) {
            int dateChangedExecDelay = 100;
            dateChangedActionExecution.sleep(dateChangedExecDelay);
        }
    };

    /**
     * First widens the range to fixed defaults, so that bounds from an earlier call cannot clip
     * the new ones. Any exception from parsing or from a setter is printed, and the remaining
     * steps are skipped.
     */
    @SuppressLint("NewApi")
    private void setMinMaxDate() {
        try{
            setMaxDate(Long.MAX_VALUE);
            setMinDate(-2208902400000L);

         if (minDate != null) {
            setMinDate(createDate(minDate));
         }
         if (maxDate != null) {
            setMaxDate(createDate(maxDate));
         }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android Q, replaces the private divider drawable through reflection; on Q and later
     * this does nothing. A missing field is printed rather than thrown.
     */
    private static void setNumberPickerDividerColor(NumberPicker picker, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final int count = picker.getChildCount();
            for (int i = 0; i < count; i++) {
                try {
                    Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                    dividerField.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    dividerField.set(picker, colorDrawable);
                    picker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On Q and later this uses the public setter. Earlier versions recolor the wheel Paint through
     * reflection and set the color on each EditText child, then invalidate so the wheel redraws. A
     * reflection failure is printed, and the EditTexts are still recolored.
     */
    public static void setNumberPickerTextColor(final NumberPicker picker, final int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(color);
        } else {
            try {
                Field f = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                f.setAccessible(true);
                ((Paint) f.get(picker)).setColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int count = picker.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = picker.getChildAt(i);
                if (child instanceof EditText) {
                    ((EditText) child).setTextColor(color);
                }
            }
            picker.invalidate();
        }
    }

    @Override
    public void setupWidget() {
        // Requires a non-null tag; getTag().toString() throws otherwise.
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(getTag().toString()));
        onDateChangedAction = TagUtils.getAttribute("gn:act_setOnDate", getTag());

        // Lowered before the bounds are applied, so that setMinMaxDate cannot schedule the change
        // action.
        isSetupWidgetDone = false;

        setMinMaxDate();
        isSetupWidgetDone = true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onSetTagComplete(Object oldTag) {
        // API 26 added setOnDateChangedListener. Earlier versions reinstall the listener through
        // init, passing the currently shown date so that it is unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            setOnDateChangedListener(dateChangeListener);
        } else {
            init(getYear(), getMonth(), getDayOfMonth(), dateChangeListener);
        }
    }

    @Override
    public void backLoad() {
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }


    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    /**
     * Returns the data type configured in the tag, {@link DataType#DATE} if none is set.
     */
    @Override
    public DataType getDataType() {
        return TagUtils.getDataType(this, DataType.DATE);
    }

    /**
     * Logs the incoming value, then moves the picker to the day it holds. TEXT is parsed as epoch
     * milliseconds, and a non-numeric string throws NumberFormatException. DATE is read in GMT,
     * and DATETIME and NUMBER in the local zone. Any other type leaves the calendar at the current
     * moment, so the picker jumps to today.
     */
    @Override
    public boolean setData(GnValue gnValue) {
        if (gnValue == null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());
        }

        Calendar calendar = Calendar.getInstance();
        if (gnValue == null) {
            return false;
        }

        switch (gnValue.getDataType()) {
            case TEXT:
                Date date = new Date(Long.valueOf(gnValue.getValue(DtText.class).getText()));
                calendar.setTime(date);
                break;

            case DATE:
                // GMT matches how getData writes DATE values: a value at 00:00 GMT reads back as
                // that same day, even in zones where local time is still the previous day.
                calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                date = new Date(gnValue.getValue(DtDate.class).getDate());
                calendar.setTime(date);

                break;

            case DATETIME:
                date = new Date(gnValue.getValue(DtDateTime.class).getDateTime());
                calendar.setTime(date);
                break;

            case NUMBER:
                date = new Date(gnValue.getValue(DtNumber.class).getNumber().longValue());
                calendar.setTime(date);
                break;

            default:
                break;
        }
        // Calendar.MONTH is zero-based, as updateDate expects, and Calendar.DATE is the day of the
        // month.
        updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        // Returns false on every path, including after a successful update.
        return false;
    }

    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    @Override
    public GnValue getData() {
        // Only DATE and DATETIME produce a value; any other configured type yields null.
        switch (getDataType()) {
            case DATE:
                // Builds 00:00:00.000 GMT of the picked day, so that setData's GMT read recovers
                // the same day.
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                cal.set(getYear(), getMonth(), getDayOfMonth());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                GnValue gnValue = new DtDate(cal.getTimeInMillis());

                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue);
                return gnValue;
            case DATETIME:
                // Only year, month and day are set. Hour, minute, second and millisecond keep the
                // local clock reading taken when cal was created.
                cal = new GregorianCalendar();
                cal.set(getYear(), getMonth(), getDayOfMonth());
                gnValue = new DtDateTime(cal.getTimeInMillis());

                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue);
                return gnValue;
            default:
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: NULL): NULL");
                return null;
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler eventHandler) {
        globalEvent = eventHandler;
    }

    @Override
    public View getValidatedView() {
        return GnDatePicker.this;
    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    /**
     * Returns true for the keys it handles and false for any other. The min and max strings are
     * only stored and take effect the next time setupWidget runs, while the text color is applied
     * immediately.
     */
    @Override
    public boolean invokeObrolioMethod(String prefix, View view, String method, String addition, LayoutXmlInflater inflater) {
        switch (method) {
            case "gn:s_maxDate":
                sets_maxDate(new SpannableStringBuilder(addition));
                return true;

            case "gn:s_minDate":
                sets_minDate(new SpannableStringBuilder(addition));
                return true;

            case "gn:textColor":
                changeTextColor(this, addition);
                return true;
        }
        return false;
    }

    /**
     * Static accessor through which the inner handler reads the action string when it fires.
     */
    static String getDateChangedAction(GnDatePicker obj) {
        return obj.onDateChangedAction;
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Keeps only the plain text of the builder; nothing is parsed until createDate runs.
     */
    public void sets_maxDate(SpannableStringBuilder spannableStringBuilder) {
        this.maxDate = spannableStringBuilder.toString();
    }

    public void sets_minDate(SpannableStringBuilder spannableStringBuilder) {
        this.minDate = spannableStringBuilder.toString();
    }
}
