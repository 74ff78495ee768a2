/*
 * A compound time picker that inflates hour, minute and seconds NumberPickers plus an AM/PM button
 * inside a FrameLayout. The time is held as a 24-hour hour, a minute and a second in the mCurrent
 * fields. Picker callbacks convert the displayed values back into those fields, and the public
 * setters push the fields into the pickers through the update methods. Every change, whether from
 * the user or from a setter, ends in a call to the listener. The minute picker shows indexes
 * scaled by stepSize, and SavedState carries hour, minute and seconds across instance state save
 * and restore.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrolio.R;
import com.google.android.material.button.MaterialButton;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A time picker with hour, minute and optional seconds spinners and an AM/PM
 * toggle button.
 * 
 */
public class TimePicker extends FrameLayout
{

    /**
     * Pads to two digits, so 5 shows as "05"; used for minutes, seconds and 24-hour hours.
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter()
    {
        @Override
        public String format(int pValue)
        {
            return String.format("%02d", pValue);
        }
    };

    /**
     * A no-op callback used in the constructor to avoid null checks later in
     * the code.
     */
    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener()
    {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds)
        {
        }
    };

    // state
    private int mCurrentHour = 0;
    /**
     * Stored in minutes, not as a picker index; with a step of 15, a minute of 30 is shown at
     * index 2.
     */
    private int mCurrentMinute = 0;
    private int mCurrentSeconds = 0;
    private Boolean mIs24HourView = false;
    /**
     * True when the stored hour is below 12; it is set by updateHourDisplay and flipped by the
     * button, and the hour callback uses it to shift picks into the PM range.
     */
    private boolean mIsAm;

    // ui components
    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;
    private final TextView colon2;

    // callbacks
    private OnTimeChangedListener mOnTimeChangedListener;
    /**
     * The minute picker index times this value gives the minute; 1 means the picker shows minutes
     * directly.
     */
    private int stepSize = 1;


    private final MaterialButton mAmPmButton;
    /**
     * AM and PM labels come from DateFormatSymbols for the default locale: index 0 is AM and index
     * 1 is PM.
     */
    private final String mAmText;
    private final String mPmText;

    /**
     * Receives the hour as 0-23 plus the minute and seconds; it fires on programmatic sets as well
     * as on user changes.
     */
    public static interface OnTimeChangedListener
    {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    public TimePicker(Context context)
    {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The order of steps matters: inflate, bind the pickers, set the hour range, install the no-op
     * listener and only then call the setters, since each setter calls the listener and sets a
     * picker value.
     */
    public TimePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_widget, this, // we are the parent
                true);

        // hour
        mHourPicker = (NumberPicker) findViewById(R.id.hour);
        mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // In 12-hour mode the picked value is mapped back to 0-23. Picking 12 in AM gives
                // 0, picking 12 in PM gives 0 + 12 = 12, and picking 3 in PM gives 15.
                mCurrentHour = newVal;
                if (!mIs24HourView)
                {
                    // convert [1-12] to [0-11], vice versa
                    if (mCurrentHour == 12)
                    {
                        mCurrentHour = 0;
                    }
                    // shift into the PM range
                    if (!mIsAm)
                    {
                        mCurrentHour += 12;
                    }
                }
                onTimeChanged();
            }
        });

        // minute
        mMinutePicker = (NumberPicker) findViewById(R.id.minute);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Converts the index back to minutes; with a step of 15, index 2 gives 30.
                mCurrentMinute = newVal * stepSize;
                onTimeChanged();
            }
        });

        // Seconds
        mSecondPicker = (NumberPicker) findViewById(R.id.seconds);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                mCurrentSeconds = newVal;
                onTimeChanged();
            }
        });

        colon2 = (TextView) findViewById(R.id.colon2);

        mAmPmButton = (MaterialButton) findViewById(R.id.amPm);

        // now that the hour/minute picker objects have been initialized we can
        // figure
        // out what the maxima should be
        configurePickerRanges();

        // initialize to current time
        Calendar cal = Calendar.getInstance();
        // The listener must be non-null before the setters run, because each setter calls it.
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);
        setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(cal.get(Calendar.MINUTE));
        setCurrentSecond(cal.get(Calendar.SECOND));

        // set to current time
        mIsAm = (mCurrentHour < 12);
        String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
        mAmText = amPmStrings[0];
        mPmText = amPmStrings[1];
        mAmPmButton.setText((mIsAm) ? mAmText : mPmText);
        mAmPmButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestFocus();
                // Switching from AM to PM adds 12 (9 becomes 21), and switching from PM to AM
                // subtracts 12 (21 becomes 9); the guards keep the hour within 0-23.
                if (mIsAm)
                {
                    // Currently AM switching to PM
                    if (mCurrentHour < 12)
                    {
                        mCurrentHour += 12;
                    }
                }
                else
                {
                    // Currently PM switching to AM
                    if (mCurrentHour >= 12)
                    {
                        mCurrentHour -= 12;
                    }
                }
                mIsAm = !mIsAm;
                mAmPmButton.setText((mIsAm) ? mAmText : mPmText);
                onTimeChanged();
            }
        });

        if (!isEnabled())
        {
            // Pushes a disabled state the view already has down to the pickers and the button
            // through the override of setEnabled.
            setEnabled(false);
        }
    }

    /**
     * Set the step size (in minutes) of the minutes spinner.
     * 
     * @param step
     *            The step size.
     */
    public void setStepSize(int step)
    {
        // Step 15 gives maxIndex 3 and labels 0, 15, 30, 45. A step of 0 throws
        // ArithmeticException. The current minute is snapped down to a step, so 37 becomes 30.
        // Displayed values replace the two-digit formatter, so 5 shows as "5".
        stepSize = step;

        int maxIndex = 59 / step;

        String[] displayedValues = new String[maxIndex + 1];
        for (int i = 0; i < displayedValues.length; i++)
            displayedValues[i] = "" + (i * step);

        mMinutePicker.setMinValue(0);
        // Displayed values are cleared before the max changes, so the old array is never applied
        // to the new range.
        mMinutePicker.setDisplayedValues(null);
        mMinutePicker.setMaxValue(maxIndex);
        mMinutePicker.setDisplayedValues(displayedValues);
        setCurrentMinute(mCurrentMinute / step * step);
    }

    /**
     * Used to save / restore state of time picker
     */
    private static class SavedState extends BaseSavedState
    {

        private final int mHour;

        private final int mMinute;

        /**
         * Not final, because onSaveInstanceState assigns it after construction.
         */
        private int mSeconds;

        @SuppressWarnings("all")
        // suppress unused and hiding
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>()
        {

            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }

        };

        private SavedState(Parcelable superState, int hour, int minute)
        {
            super(superState);
            mHour = hour;
            mMinute = minute;
        }

        private SavedState(Parcel in)
        {
            // Reads the ints in the same order writeToParcel writes them: hour, minute, seconds.
            super(in);
            mHour = in.readInt();
            mMinute = in.readInt();
            mSeconds = in.readInt();
        }

        public int getHour()
        {
            return mHour;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(mHour);
            dest.writeInt(mMinute);
            dest.writeInt(mSeconds);
        }

        public int getMinute()
        {
            return mMinute;
        }
    }

    @Override
    public int getBaseline()
    {
        return mHourPicker.getBaseline();
    }

    public Integer getCurrentHour()
    {
        return Integer.valueOf(mCurrentHour);
    }

    public Integer getCurrentMinute()
    {
        return Integer.valueOf(mCurrentMinute);
    }

    public Integer getCurrentSeconds()
    {
        return Integer.valueOf(mCurrentSeconds);
    }

    public int getSecondPickerVisibility()
    {
        return mSecondPicker.getVisibility();
    }

    public boolean is24HourView()
    {
        return mIs24HourView;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast fails if the state is not a SavedState. Each setter below notifies the
        // listener, so a restore fires three callbacks.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentHour(Integer.valueOf(ss.getHour()));
        setCurrentMinute(Integer.valueOf(ss.getMinute()));
        setCurrentSecond(Integer.valueOf(ss.mSeconds));
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState, mCurrentHour, mCurrentMinute);
        // Seconds are assigned here because the constructor takes only hour and minute.
        ss.mSeconds = mCurrentSeconds;
        return ss;
    }

    /**
     * Set the current hour. The time should be in the range 0-23.
     * 
     * @param pCurrentHour
     *            The current hour.
     */
    public void setCurrentHour(Integer pCurrentHour)
    {
        // Unboxing a null pCurrentHour throws NullPointerException.
        mCurrentHour = pCurrentHour;
        updateHourDisplay();
    }

    /**
     * Set the current minute (0-59).
     * 
     * @param pCurrentMinute
     *            The current minute.
     */
    public void setCurrentMinute(Integer pCurrentMinute)
    {
        // The field keeps the exact minute, while the picker shows minute / stepSize; with a step
        // of 15, a minute of 37 sits at index 2, labelled "30", but getCurrentMinute still returns
        // 37.
        mCurrentMinute = pCurrentMinute;
        updateMinuteDisplay();
    }

    /**
     * Set the current second (0-59).
     * 
     * @param pCurrentSeconds
     *            The current second.
     */
    public void setCurrentSecond(Integer pCurrentSeconds)
    {
        mCurrentSeconds = pCurrentSeconds;
        updateSecondsDisplay();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
        mHourPicker.setEnabled(enabled);
        mSecondPicker.setEnabled(enabled);
        mAmPmButton.setEnabled(enabled);
    }

    /**
     * Set whether in 24 hour or AM/PM mode.
     * 
     * @param pIs24HourView
     *            True = 24 hour mode. False = AM/PM.
     */
    public void setIs24HourView(Boolean pIs24HourView)
    {
        // The ranges are reconfigured before the display is updated, so that in 12-hour mode the
        // mapped hour fits within 1-12.
        if (mIs24HourView != pIs24HourView)
        {
            mIs24HourView = pIs24HourView;
            configurePickerRanges();
            updateHourDisplay();
        }
    }

    /**
     * Set the callback that indicates the time has been adjusted by the user.
     * 
     * @param pOnTimeChangedListener
     *            the callback, should not be null.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener pOnTimeChangedListener)
    {
        mOnTimeChangedListener = pOnTimeChangedListener;
    }

    /**
     * Change the visibility of the seconds picker.
     * 
     * @param pVisibility
     *            The visibility.
     */
    public void setSecondPickerVisibility(int pVisibility)
    {
        mSecondPicker.setVisibility(pVisibility);
        // The second colon is hidden or shown together with the seconds picker.
        colon2.setVisibility(pVisibility);
    }

    /**
     * 24-hour mode shows 0-23, padded to two digits, and hides the AM/PM button; 12-hour mode
     * shows 1-12 without padding and shows the button.
     */
    private void configurePickerRanges()
    {
        if (mIs24HourView)
        {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setFormatter(TWO_DIGIT_FORMATTER);
            mAmPmButton.setVisibility(View.GONE);
        }
        else
        {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mHourPicker.setFormatter(null);
            mAmPmButton.setVisibility(View.VISIBLE);
        }
    }

    private void onTimeChanged()
    {
        // Reports the stored fields, so the hour is always given in 24-hour form, whatever the
        // display mode.
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour().intValue(), getCurrentMinute()
                .intValue(), getCurrentSeconds().intValue());
    }

    private void updateHourDisplay()
    {
        // In 12-hour mode, 0 shows as 12, 13 shows as 1 and 12 stays 12; the AM/PM button below
        // tells the halves apart.
        int value = mCurrentHour;
        int mNewHour;
        if (!mIs24HourView)
        {
            if (value > 12)
            {
                mNewHour = value - 12;
            }
            else
            {
                if (value == 0)
                {
                    mNewHour = 12;
                }
                else
                {
                    mNewHour = value;
                }
            }
        }
        else
        {
            mNewHour = value;
        }

        mHourPicker.setValue(mNewHour);
        // The AM/PM state follows the stored hour even in 24-hour mode, where the button is
        // hidden.
        mIsAm = mCurrentHour < 12;
        mAmPmButton.setText((mIsAm) ? mAmText : mPmText);

        onTimeChanged();
    }

    private void updateMinuteDisplay()
    {
        // Integer division snaps to the step's index; for example, 37 / 15 gives index 2.
        mMinutePicker.setValue(mCurrentMinute / stepSize);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour().intValue(), getCurrentMinute()
                .intValue(), getCurrentSeconds().intValue());
    }

    private void updateSecondsDisplay()
    {
        mSecondPicker.setValue(mCurrentSeconds);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour().intValue(), getCurrentMinute()
                .intValue(), getCurrentSeconds().intValue());
    }

}
