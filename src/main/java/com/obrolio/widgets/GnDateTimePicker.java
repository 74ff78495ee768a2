/*
 * Combines a platform DatePicker and a custom TimePicker, inflated from a layout, into one local
 * date and time exchanged as epoch milliseconds. The constructor inflates the layout and wires the
 * children. onSetTagComplete attaches change listeners only if the tag names a
 * "gn:act_setOnDateTime" action. setupWidget loads the current time while isSetupWidgetDone is
 * false, so that initial value fires nothing. Later changes to either child are debounced by 100
 * ms before the action goes to globalEvent. invokeObrolioMethod applies its settings immediately.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import logging.Logger;

import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.TimePicker;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.diagnostics.TagUtils;

import app.action.ActionHandler;

import app.model.ActionSet;

import app.action.ExpressionEvaluator;

import app.validation.ValidationRunner;

public class GnDateTimePicker extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {

    private static String TAG = GnDateTimePicker.class.getName();

    Context context;
    /**
     * Both children are looked up in setContentView; if the layout lacks their ids they are null,
     * and every later call on them throws.
     */
    DatePicker dpDate;
    TimePicker dpTime;

    ActionHandler globalEvent;

    boolean isSetupWidgetDone = false;

    private String onDateTimeChangedAction = null;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so the widget
     * must be created on a thread that has one.
     */
    DateTimeChangedActionExecution dateTimeChangedActionExecution = new DateTimeChangedActionExecution();

    List<ValidationDefinition> validationDefinitions = null;

    public GnDateTimePicker(Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.widget_en_datetime_picker);
    }

    /**
     * Shares the same debounce as the date-only widget: handleMessage builds the ActionSet, and
     * sleep keeps at most one pending message.
     */
    class DateTimeChangedActionExecution extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.log(Logger.LogCategory.ACTION, getLogTag(), "DateTimeChangedActionExecution: gn:act_setOnDateTime executed!");

            ActionSet actionSet = new ActionSet();
            actionSet.setActionKey("gn:act_setOnDateTime");
            actionSet.setActionValue(getDateTimeChangedAction(GnDateTimePicker.this));
            globalEvent.executeAction(actionSet, GnDateTimePicker.this);
        }

        /**
         * Removing message id 0 first means only the last of several quick changes schedules the
         * action.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    private void setupView() {
    }

    /**
     * Inflates without a parent, adds the result filling this layout, and then looks up both
     * pickers. The 24-hour mode follows the device setting until "gn:is24HourFormat" overrides it.
     */
    public void setContentView(int resource) {
        View view = LayoutInflater.from(context).inflate(resource, null);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(view, params);

        dpDate = (DatePicker) this.findViewById(R.id.dpDate);
        dpTime = (TimePicker) this.findViewById(R.id.dpTime);

        //set 24 hour format data
        boolean is24 = DateFormat.is24HourFormat(context);
        dpTime.setIs24HourView(is24);

        // The recursive recolor also reaches any NumberPicker inside the TimePicker.
        GnDatePicker.changeTextColor(this, "#000000" );
    }

    public void setIs24HourView(boolean is24) {
        dpTime.setIs24HourView(is24);
    }

    @Override
    public void setupWidget() {
        // Requires a non-null tag. The flag is lowered around setValue so that loading the current
        // time does not trigger the change action.
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(getTag().toString()));
        isSetupWidgetDone = false;
        setValue(System.currentTimeMillis());
        isSetupWidgetDone = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onSetTagComplete(Object oldTag) {
        // Read here rather than in setupWidget: if the attribute is absent when the tag is set, no
        // listeners are attached, and later changes never fire.
        onDateTimeChangedAction = TagUtils.getAttribute("gn:act_setOnDateTime", getTag());
        if (onDateTimeChangedAction != null) {
            dpDate.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (isSetupWidgetDone) {
                        int dateTimeChangedExecDelay = 100;
                        dateTimeChangedActionExecution.sleep(dateTimeChangedExecDelay);
                    }
                }
            });

            dpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int second) {
                    if (isSetupWidgetDone) {
                        int dateTimeChangedExecDelay = 100;
                        dateTimeChangedActionExecution.sleep(dateTimeChangedExecDelay);
                    }
                }
            });
        }
    }

    @Override
    public void backLoad() {
        Integer hour = dpTime.getCurrentHour();
        // reset the hour first so the picker applies the current hour again
        dpTime.setCurrentHour(0);
        dpTime.setCurrentHour(hour);
    }

    @Override
    public void disableWidget() {
        // Disables the two children rather than this layout.
        ViewUtils.Companion.disableWidget(dpDate);
        ViewUtils.Companion.disableWidget(dpTime);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(dpDate);
        ViewUtils.Companion.enableWidget(dpTime);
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

    @Override
    public DataType getDataType() {
        // Fixed to DATETIME regardless of the tag, so getData always returns a DtDateTime.
        return DataType.DATETIME;
    }

    /**
     * Accepts DATETIME and NUMBER values as epoch milliseconds and returns true once they are
     * applied. An exception while reading or applying the value is printed and returns false. Null
     * or any other type returns false and leaves the pickers unchanged.
     */
    @Override
    public boolean setData(GnValue gnValue) {
        if (gnValue == null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());
        }
        if (gnValue == null) {
            return false;
        }

        switch (gnValue.getDataType()) {
            case DATETIME:
                try {
                    DtDateTime dtDateTime = gnValue.getValue(DtDateTime.class);
                    setValue(dtDateTime.getDateTime());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            case NUMBER:
                try {
                    DtNumber dtNumber = gnValue.getValue(DtNumber.class);
                    setValue(dtNumber.getNumber().longValue());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
        }
        return false;
    }

    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    @Override
    public GnValue getData() {
        GnValue gnValue = new DtDateTime(getValue());

        Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue);
        return gnValue;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler eventHandler) {
        globalEvent = eventHandler;
    }

    @Override
    public View getValidatedView() {
        return GnDateTimePicker.this;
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
     * Interprets the value in the local zone. Milliseconds are dropped because the pickers stop at
     * seconds. For example, 12:34:56.789 shows as 12:34:56, and getValue then returns the .000
     * instant, losing 789 ms on the round trip.
     */
    public void setValue(long millisec) {
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(millisec);
        dpDate.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

        // reset the hour first so the following hour is always applied
        dpTime.setCurrentHour(0);
        dpTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        dpTime.setCurrentMinute(c.get(Calendar.MINUTE));
        dpTime.setCurrentSecond(c.get(Calendar.SECOND));
    }

    public long getValue() {
        // Starts from the local calendar, so the same picker state maps to different instants in
        // different zones.
        Calendar c = Calendar.getInstance();

        c.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(), dpTime.getCurrentHour(), dpTime.getCurrentMinute(), dpTime.getCurrentSeconds());
        // Clears the millisecond left over from getInstance, so equal picker states always give
        // equal values.
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    @Override
    public boolean invokeObrolioMethod(String prefix, View view, String method, String addition, LayoutXmlInflater inflater) {
        switch (method) {
            case "gn:is24HourFormat":
                // The expression result is turned into text, and Boolean.parseBoolean is false for
                // anything but a case-insensitive "true".
                String is24Format = ExpressionEvaluator.evaluate(null, view, addition).toString();
                dpTime.setIs24HourView(Boolean.parseBoolean(is24Format));
                return true;

            case "gn:textColor":
                GnDatePicker.changeTextColor(this, addition);
                return true;

            case "gn:showSeconds":
                // GONE, rather than INVISIBLE, also releases the second picker's space in the
                // layout.
                if (Boolean.parseBoolean(ExpressionEvaluator.evaluate(null, view, addition).toString())) {
                    dpTime.setSecondPickerVisibility(View.VISIBLE);
                } else {
                    dpTime.setSecondPickerVisibility(View.GONE);
                }
                return true;

            case "gn:showDate":
                if (!Boolean.parseBoolean(ExpressionEvaluator.evaluate(null, view, addition).toString())) {
                    dpDate.setVisibility(View.GONE);
                } else {
                    dpDate.setVisibility(View.VISIBLE);
                }
                return true;

            case "gn:disableDate":
                if (Boolean.parseBoolean(ExpressionEvaluator.evaluate(null, view, addition).toString())) {
                    dpDate.setEnabled(false);
                } else {
                    dpDate.setEnabled(true);
                }
                return true;

            case "gn:minuteStepSize":
                // A non-integer result makes Integer.parseInt throw NumberFormatException, which
                // propagates out of this method.
                int stepSize = Integer.parseInt(ExpressionEvaluator.evaluate(null, view, addition).toString());
                dpTime.setStepSize(stepSize);
                return true;
        }
        return false;
    }

    static String getDateTimeChangedAction(GnDateTimePicker obj) {
        return obj.onDateTimeChangedAction;
    }

    static String getLogTag() {
        return TAG;
    }
}
