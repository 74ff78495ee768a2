/*
 * A time picker widget that reads and writes TIME values. The constructors choose 12- or 24-hour
 * mode from the device setting and apply a grey text color. invokeObrolioMethod then applies the
 * seconds, hour-format and color attributes. setupWidget loads validation definitions from the tag
 * and shows the current time. getData builds a DtTime on 1 January 1970 in the default time zone,
 * and setData takes text, number or time milliseconds and shows their hour, minute and second in
 * that zone.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;
import app.diagnostics.TagUtils;
import app.validation.ValidationRunner;

import logging.Logger;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class GnTimePicker extends TimePicker implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {
    private static String TAG = GnTimePicker.class.getCanonicalName();

    private Context context;

    public GnTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The device's 24-hour setting is only the default; gn:is24HourFormat can override it
        // later.
        this.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#9f9f9f");
    }

    public GnTimePicker(Context context) {
        super(context);
        this.context = context;
        this.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#9f9f9f");
    }

    @Override
    public boolean invokeObrolioMethod(String pckName, View view, String nodeName, String nodeValue, LayoutXmlInflater inflater) {
        switch (nodeName) {
            case "gn:showSeconds":
                // The attribute value is evaluated as an expression. A true result shows the
                // seconds picker, and a false one does nothing.
                if (Boolean.parseBoolean((ExpressionEvaluator.evaluate(null, view, nodeValue).toString())))
                    setSecondPickerVisibility(VISIBLE);

                return true;

            case "gn:is24HourFormat":
                setIs24HourView(Boolean.parseBoolean((ExpressionEvaluator.evaluate(null, view, nodeValue).toString())));
                return true;

            case "gn:textColor":
                GnDatePicker.changeTextColor(this, nodeValue);
                return true;
        }
        return false;
    }

    /**
     * Null until setupWidget parses definitions from the tag.
     */
    List<ValidationDefinition> validationDefinitions = null;

    @Override
    public void removeWidget() {

    }

    @Override
    public void setupWidget() {
        // Definitions are parsed from the tag's string form.
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(getTag().toString()));

        // Shows the current time, replacing any value set before setup.
        setValue(System.currentTimeMillis());
    }

    @Override
    public void backLoad() { }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public GnValue getData() {


        GnValue data = null;

        // getDataType always returns TIME, so this switch always takes the TIME branch.
        switch (getDataType()) {
            case TIME:
                Calendar cal;

                int seconds = 0;
                // When the seconds picker is hidden, seconds count as 0.
                if (getSecondPickerVisibility() == VISIBLE) {
                    seconds = getCurrentSeconds();
                }

                // Month 0 is January, and the default time zone applies. In UTC+2, 14:30:00
                // becomes 45000000 ms, which is 12:30 UTC.
                cal = new GregorianCalendar(1970, 0, 1, getCurrentHour(), getCurrentMinute(), seconds);

                data = new DtTime(cal.getTimeInMillis());
                break;
        }

        if(data != null) Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: "+data.getDataType()+"): "+data.toString());
        else Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: NULL): NULL");

        return data;
    }

    @Override
    public boolean setData(GnValue data) {
        if (data == null)
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: NULL): NULL");
        else
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: "+data.getDataType()+"): "+data.toString());

        Long milis = null;

        // Text must be a whole number of milliseconds; anything else makes Long.parseLong throw
        // NumberFormatException.
        if (data instanceof DtText) {
            milis = Long.parseLong(data.getValue(DtText.class).getText());
        } else if (data instanceof DtNumber) {
            // Any fraction of a millisecond is dropped by longValue.
            milis = data.getValue(DtNumber.class).getNumber().longValue();
        } else if (data instanceof DtTime) {
            milis = data.getValue(DtTime.class).getTime();
        }

        if (milis != null) {
            Calendar calendar = Calendar.getInstance();
            // Uses the default time zone, matching getData, so a value read and written back shows
            // the same time.
            calendar.setTime(new Date(milis));

            this.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            this.setCurrentMinute(calendar.get(Calendar.MINUTE));
            this.setCurrentSecond(calendar.get(Calendar.SECOND));

            // Returns true when the time was applied. Null data or other value types return false
            // and leave the picker unchanged.
            return true;
        } else return false;
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    /**
     * Splits millis into hour, minute and second in the default time zone, the same way setData
     * does.
     */
    public void setValue(long millis) {
        Calendar cal= Calendar.getInstance();

        cal.setTimeInMillis(millis);

        this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        this.setCurrentMinute(cal.get(Calendar.MINUTE));
        this.setCurrentSecond(cal.get(Calendar.SECOND));
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler handler) { }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void onSetTagComplete(Object context) { }

    @Override
    public void onAllMethodsInvoked(View view) { }

    @Override
    public DataType getDataType() {
        return DataType.TIME;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> definitions) {
        validationDefinitions = definitions;
    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public View getValidatedView() {
        return this;
    }
}
