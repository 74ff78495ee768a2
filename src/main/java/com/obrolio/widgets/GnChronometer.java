package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Chronometer;
import android.widget.TextView;

import app.resources.ResourceManager;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDateTimeFormat;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Calendar;
import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.diagnostics.DateFormatter;

import app.action.ActionHandler;

/**
 * Chronometer widget with count-down mode and custom time format
 */
public class GnChronometer extends TextView implements GnWidgetLifeCycle, GnWidgetDateTimeFormat, GnWidgetUIChanges, GnWidgetDataChanges {

    /**
     * A callback that notifies when the chronometer has incremented on its
     * own.
     */
    public interface OnChronometerTickListener {

        /**
         * Notification that the chronometer has changed.
         */
        void onChronometerTick(GnChronometer chronometer);

    }

    private static final String TAG = "Chronometer";
    private Context context;
    private int orientation;

    /**
     * A callback that notifies when the chronometer has incremented on its
     * own.
     */
    private OnChronometerTickListener mOnChronometerTickListener;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis(), so changes to the device clock
     * shift the displayed value.
     */
    private long mBase;
    private boolean mVisible;
    private boolean mStarted;
    /**
     * True only while both mVisible and mStarted are true. Ticks are scheduled only in that state.
     */
    private boolean mRunning;
    private boolean mLogged;

    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private Locale mFormatterLocale;
    private Object[] mFormatterArgs = new Object[1];
    private String mFormat;
    /**
     * Reused buffer for DateUtils.formatElapsedTime, so no new builder is made each tick.
     */
    private StringBuilder mRecycle = new StringBuilder(8);
    private boolean reverseMode = false;
    private boolean stopAtZero = false;
    private String negativeValueTextColor = null;
    /**
     * The text colour captured on the first update. defaultTextColorCaptured tells whether it has
     * been captured yet.
     */
    private int defaultTextColor = -1;
    private boolean defaultTextColorCaptured = false;
    private String dateTimeFormat = null;

    /**
     * Initialize this Chronometer object.
     */
    public GnChronometer(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView(); // Custom initialization method
    }

    public GnChronometer(Context context, AttributeSet attrs) {
        super(context, attrs); // Calls the super constructor first
        this.context = context; // Then assigns the passed context
        createView(); // Custom initialization after setting context
    }

    private static final int TICK_WHAT = 2;
    /**
     * Reposts itself every 1000 ms only while mRunning is true. Stopping removes the pending
     * message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (mRunning) {
                updateText(System.currentTimeMillis());
                dispatchChronometerTick();
                sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
            }
        }
    };

    /**
     * Acts only when the running state changes, so repeated start() calls never queue extra tick
     * messages.
     */
    private void updateRunning() {
        boolean running = mVisible && mStarted;
        if (running != mRunning) {
            if (running) {
                updateText(System.currentTimeMillis());
                dispatchChronometerTick();
                mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
            } else {
                mHandler.removeMessages(TICK_WHAT);
            }
            mRunning = running;
        }
    }

    /**
     * update the text displayed next to the chronometer.
     */
    private synchronized void updateText(long now) {
        // Holds milliseconds until the division below. For example, a base 10,000 ms in the past
        // gives 10000, which becomes 10 seconds and displays as "00:10".
        long seconds = now - mBase;

        // Reverse mode counts down toward mBase and becomes negative once mBase has passed.
        if (reverseMode) seconds = mBase - now;

        if (!defaultTextColorCaptured) {
            defaultTextColor = this.getCurrentTextColor();
            defaultTextColorCaptured = true;
        }

        // negativeValueTextColor must be a string Color.parseColor accepts, for example "#RRGGBB".
        // Otherwise parseColor throws.
        if (reverseMode && negativeValueTextColor != null && seconds < 0)
            this.setTextColor(Color.parseColor(negativeValueTextColor));
        else this.setTextColor(defaultTextColor);

        // In forward mode with a future base, the value counts up from negative and stops at zero
        // when now reaches mBase. If the base is already past, it stops at the first update.
        if (!reverseMode && stopAtZero && seconds >= 0) {
            stop();
            seconds = 0;
        }

        if (reverseMode && stopAtZero && seconds <= 0) {
            stop();
            seconds = 0;
        }
        // Only the magnitude is shown. A negative value is visible only through the colour.
        seconds = Math.abs(seconds);

        String thisText = null;

        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Passes milliseconds with the UTC zone so the local offset is not added to the duration.
        if (dateTimeFormat != null) {
            thisText = DateFormatter.format(seconds, dateTimeFormat, null, TimeZone.getTimeZone("UTC"));
        } else {
            seconds /= 1000;
            thisText = DateUtils.formatElapsedTime(mRecycle, seconds);
        }

        // mFormatBuilder exists whenever mFormat is non-null, because setFormat creates it. The
        // formatter is rebuilt when the default locale changes.
        if (mFormat != null) {
            Locale loc = Locale.getDefault();
            if (mFormatter == null || !loc.equals(mFormatterLocale)) {
                mFormatterLocale = loc;
                mFormatter = new Formatter(mFormatBuilder, loc);
            }
            mFormatBuilder.setLength(0);
            mFormatterArgs[0] = thisText;
            try {
                mFormatter.format(mFormat, mFormatterArgs);
                thisText = mFormatBuilder.toString();
            } catch (IllegalFormatException ex) {
                // On a bad format the unwrapped time text is shown instead.
                if (!mLogged) {
                    mLogged = true;
                }
            }
        }

        String finalText = thisText;
        ((LayoutActivity) context).runOnUiThread(new Runnable() {
            public void run() {
                setText(finalText);
            }
        });

    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    void dispatchChronometerTick() {
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick(this);
        }
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    /**
     * Return the base time as set through {@link #setBase}.
     */
    public long getBase() {
        return mBase;
    }

    /**
     * Return the format string as set through {@link #setFormat}.
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * @return The listener (may be null) that is listening for chronometer
     * tick events.
     */
    public OnChronometerTickListener getOnChronometerTickListener() {
        return mOnChronometerTickListener;
    }

    /**
     * @return true:  invokeObrolioMethod was successful,
     * false: invokeObrolioMethod failed.
     */
    @Override
    public boolean invokeObrolioMethod(String appName, View view, String attributeName, String attributeValue, LayoutXmlInflater layoutInflater) {
        switch (attributeName) {
            case "gn:setDateTimeFormat":
                Spanned format = null;

                String resFormat = ResourceManager.getInstance().getString(new ObrolioApp(appName), attributeValue);
                if (resFormat != null) {
                    format = Html.fromHtml(resFormat);
                }
                if (format == null) format = Html.fromHtml(attributeValue);

                this.setDateTimeFormat(((SpannableStringBuilder) format).toString());
                return true;
            case "gn:stopAtZero":
                stopAtZero = Boolean.parseBoolean(attributeValue);
                return true;
            case "gn:reverseMode":
                reverseMode = Boolean.parseBoolean(attributeValue);
                return true;
            case "gn:negativeValueTextColor":
                negativeValueTextColor = attributeValue;
                return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching counts as invisible, which stops the tick messages.
        super.onDetachedFromWindow();
        mVisible = false;
        updateRunning();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports the platform Chronometer class so accessibility services treat the view like
        // one.
        event.setClassName(Chronometer.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Chronometer.class.getName());
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        updateRunning();
    }

    public void createView() {

    }

    /**
     * Restart the chronometer based on the current time. Call setBase() if you
     * want to start the measurement from a different value-base.
     */
    public void reset() {
        // Sets the base to now, so the display shows zero.
        setBase(System.currentTimeMillis());
        updateText(mBase);
        updateRunning();
    }

    public void setBase(long base) {
        // The display is updated immediately, even when the chronometer is not running.
        mBase = base;
        dispatchChronometerTick();
        updateText(System.currentTimeMillis());
    }

    @Override
    public void setDateTimeFormat(String format) {
        this.dateTimeFormat = format;
    }

    /**
     * Set the format string used to display the time value.
     * Must contain %s exacly once.
     */
    public void setFormat(String format) {
        mFormat = format;
        // The builder is sized once, for the first non-null format. A null format removes the
        // wrapping.
        if (format != null && mFormatBuilder == null) {
            mFormatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler evHandler) {

    }

    /**
     * Set the listener to listen for chronometer tick events.
     */
    public void setOnChronometerTickListener(
            OnChronometerTickListener listener) {
        mOnChronometerTickListener = listener;
    }

    /**
     * Sets the base to display in reference to the start time specified.
     */
    public void setStartTime(long mStartTime) {

        // A start time of -1 is ignored
        if (mStartTime == -1L) return;

        setBase(mStartTime);

        updateText(System.currentTimeMillis());
        updateRunning();
    }

    /**
     * Start or stop counting.
     */
    public void setStarted(boolean started) {
        mStarted = started;
        updateRunning();
    }

    @Override
    public void setupWidget() {
        // Only sets the base. Counting begins after start() or setStarted(true), and only while
        // visible.
        mBase = System.currentTimeMillis();
    }

    /**
     * Start counting up. This does not affect the base as set from {@link #setBase}, just
     * the view display.
     */
    public void start() {
        mStarted = true;
        updateRunning();
    }

    /**
     * Stop counting up. This does not affect the base as set from {@link #setBase}, just
     * the view display.
     * <p>
     * This stops the messages to the handler, effectively releasing resources that would
     * be held as the chronometer is running, via {@link #start}.
     */
    public void stop() {
        mStarted = false;
        updateRunning();
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    @Override
    public boolean setData(GnValue gnValue) {
        return false;
    }

    @Override
    public GnValue getData() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object object) {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
