/*
 * A text widget that is set up from "gn:" layout attributes and shows typed values as text.
 * invokeObrolioMethod applies each attribute as the layout is read: gravity, style, HTML text with
 * letter spacing, decimal format and the date/time flags. setData turns a GnValue into a string
 * based on its data type, cuts it to customMaxLength and parses it as HTML. getData reads the text
 * back as text or a number, following the tag's gn:dataType. setupWidget and backLoad mark the
 * view as displayed and start a handler loop that shows the current date and/or time once a second
 * until removeWidget clears the flag.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.resources.ResourceManager;

import logging.Logger;

import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnResetWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import app.action.ActionHandler;
import app.columns.ColumnDefinitions;
import app.diagnostics.AppShortcuts;
import app.diagnostics.DateFormatter;
import app.diagnostics.DialogHelper;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GnTextView extends AppCompatTextView implements GnWidgetLifeCycle, GnWidgetDataChanges, GnLanguageChange, GnWidgetUIChanges, GnResetWidget {
    private static final String TAG = GnTextView.class.getCanonicalName();

    /**
     * Upper bound on characters passed to setText in setData. It is public, so callers can lower
     * it from the MAX_LENGTH default.
     */
    public int customMaxLength = MAX_LENGTH;
    static final int MAX_LENGTH = 100000;

    /**
     * Filled by createView from layoutConfiguration(), which returns null in this class.
     */
    Map layoutConfigurationMap;

    /**
     * Set by setupWidget and backLoad and cleared by removeWidget. The date/time loop posts its
     * next tick only while this is true.
     */
    boolean isDisplayedOnScreen = false;
    private boolean isBlinking = false;

    /**
     * Pattern given to DtNumber.setFormat in setData. It is replaced by gn:s_decimalFormat.
     */
    String decimalFormat = "0.00";

    /**
     * When both date and time flags are set, the loop shows a DtDateTime. When only one is set, it
     * shows a DtDate or a DtTime.
     */
    private boolean showCurrentDate = false;
    private boolean showCurrentTime = false;

    /**
     * When null, setData shows date and time values as their raw number through String.valueOf
     * instead of formatting them.
     */
    String dateTimeFormat = null;

    /**
     * Replaced by a new Handler on each scheduling pass, so it only refers to the most recent
     * tick.
     */
    Handler dateTimeUpdater = null;

    String inputFieldWidget = null;

    /**
     * The date/time loop casts this to Activity, so views with date or time display enabled must
     * be built with an Activity context.
     */
    private Context context;
    private int orientation;

    public GnTextView(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    public GnTextView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
        createView();
    }

    /**
     * Reads android:autoLink from the tag and runs Linkify with the matching mask. Values not in
     * autoLinkMap are ignored. It is called from setupWidget, so it only links text that is
     * present at that time.
     */
    private void autoLink() {
        if (getTag() != null && TagUtils.hasAttribute("android:autoLink", (getTag()))) {
            String autoLinkValue = TagUtils.getAttribute("android:autoLink", (getTag()));

            if (autoLinkMap.containsKey(autoLinkValue)) {
                Linkify.addLinks(this, autoLinkMap.get(autoLinkValue));
            }
        }
    }

    /**
     * Maps android:autoLink attribute values to Linkify masks. Lookups are case-sensitive, so
     * "Web" matches nothing.
     */
    private static HashMap<String, Integer> autoLinkMap = new HashMap<>();
    static {
        autoLinkMap.put("web", Linkify.WEB_URLS);
        autoLinkMap.put("email", Linkify.EMAIL_ADDRESSES);
        autoLinkMap.put("phone", Linkify.PHONE_NUMBERS);
        autoLinkMap.put("map", Linkify.MAP_ADDRESSES);
        autoLinkMap.put("all", Linkify.ALL);
    }

    // Emulates letter spacing by inserting non-breaking spaces between characters and scaling them
    public static SpannableString getTextWithLetterSpacing(CharSequence text, String letterSpacing) {
        SpannableString spannableString = null;

        // Returns null for a spacing that is not a decimal, and callers then leave the text
        // unchanged.
        if (!NumberUtils.isDecimal(letterSpacing)) return spannableString;

        // Only the exact string "0" skips scaling. A value like "0.0" still goes through the loop,
        // giving a scale of (0+1)/10 = 0.1 that shrinks each space to a tenth.
        if(letterSpacing.equals("0"))
            return new SpannableString(text);

        // Spacing 0.5 gives 10 here, so each space is drawn at a scale of (10+1)/10 = 1.1.
        final float letterSpacingMod = Float.valueOf(letterSpacing) * 20;

        // An input that is already a SpannableString gets no spaces added. Spans are put on its
        // odd indices in place, so the caller's object is changed.
        if (!(text instanceof SpannableString)) {
            if (text == null) return null;

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < text.length(); i++) {
                sb.append(text.charAt(i));
                if (i + 1 < text.length()) {
                    sb.append("\u00A0");
                }
            }
            spannableString = new SpannableString(sb.toString());
        } else {
            spannableString = (SpannableString) text;
        }

        for (int i = 1; i < spannableString.length(); i += 2) {
            try{
                spannableString.setSpan(new ScaleXSpan((letterSpacingMod + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return spannableString;
    }

    /**
     * Called by both constructors before any layout attribute is applied.
     */
    public void createView() {
        layoutConfigurationMap = layoutConfiguration();
    }

    /**
     * Returns true for each attribute it consumes and false for any other, so the caller can
     * handle the rest. Flag attributes only store state here; they take effect in setupWidget or
     * setData.
     */
    @Override
    public boolean invokeObrolioMethod(String pckName, View view, String nodeName, String nodeValue, LayoutXmlInflater inflater) {
        switch (nodeName) {

            case "gn:s_gravity":
                sets_Gravity(new SpannableStringBuilder(nodeValue));
                return true;

            case "gn:s_textStyle":
                sets_textStyle(new SpannableStringBuilder(nodeValue));
                return true;

            // Consumed without action because gn:s_text reads gn:letterSpacing straight from the
            // tag when it runs.
            case "gn:letterSpacing":
                return true;

            case "gn:s_text":
                // Resolves nodeValue as an app string resource. If nothing resolves, the raw
                // nodeValue itself is parsed as HTML.
                String messageFromResources = ResourceManager.getInstance().resolveAppString(new ObrolioApp (pckName), nodeValue);
                Spanned spannedMessage = messageFromResources != null ? Html.fromHtml(messageFromResources) : null;
                if(spannedMessage == null) spannedMessage = android.text.Html.fromHtml(nodeValue);

                // On API N_MR1 and above, the platform letter spacing is used. Below that, spacing
                // is emulated with spaces and ScaleXSpan.
                if(TagUtils.hasAttribute("gn:letterSpacing", getTag())) {
                    String letterSpacing = TagUtils.getAttribute("gn:letterSpacing", getTag());

                    if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.N_MR1)) {
                        // On newer APIs, a spacing that is not a decimal leaves the text unset.
                        if (NumberUtils.isDecimal(letterSpacing)) {
                            sets_Text((SpannableStringBuilder) spannedMessage);
                            setLetterSpacing(Float.valueOf(letterSpacing));
                        }
                    } else {
                        SpannableString spannableLetterSpacing = GnTextView.getTextWithLetterSpacing(spannedMessage, letterSpacing);

                        if(spannableLetterSpacing != null) {
                            // The emulated result is set as SPANNABLE so the ScaleXSpans stay on
                            // the text. A null result leaves the text unchanged.
                            super.setText(spannableLetterSpacing, TextView.BufferType.SPANNABLE);
                        }
                    }
                } else {
                    sets_Text((SpannableStringBuilder) spannedMessage);
                }

                return true;

            case "gn:s_decimalFormat":
                setdecimalFormat(new SpannableStringBuilder(nodeValue));
                return true;

            // Only sets the flag; the display loop starts when setupWidget or backLoad runs.
            case "gn:showCurrentDate":
                showCurrentDate = true;
                return true;

            case "gn:showCurrentTime":
                showCurrentTime = true;
                return true;

            case "gn:dateTimeFormat":
                dateTimeFormat = nodeValue;
                return true;

            case "gn:inputFieldWidget":
                inputFieldWidget = nodeValue;
                return true;
        }
        return false;
    }

    /**
     * Posts a tick after delay ms on a Handler bound to the calling thread's Looper. Each tick
     * builds a value from the current time and hands it to setData on the UI thread, where
     * dateTimeFormat is applied. With neither flag set, nothing is scheduled.
     */
    private void runDateTimeShowing(int delay) {
        if (showCurrentDate || showCurrentTime) {
            dateTimeUpdater = new Handler();
            dateTimeUpdater.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showCurrentDate && showCurrentTime) {
                        final GnValue dt = new DtDateTime(System.currentTimeMillis());

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(dt);
                            }
                        });
                    }
                    else if (showCurrentDate) {
                        final GnValue dt = new DtDate(System.currentTimeMillis());

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(dt);
                            }
                        });
                    }
                    else if (showCurrentTime) {
                        final GnValue dt = new DtTime(System.currentTimeMillis());

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(dt);
                            }
                        });
                    }
                    // The flag is checked only after the tick is posted. A tick already queued
                    // when removeWidget runs still updates the text once, then stops.
                    if(isDisplayedOnScreen) runDateTimeShowing(1000);
                }
            }, delay);
        }
    }

    @Override
    public void removeWidget() {
        isDisplayedOnScreen = false;
    }

    @Override
    public void setupWidget() {
        isDisplayedOnScreen = true;

        autoLink();

        runDateTimeShowing(0);
    }

    @Override
    public void backLoad() {
        isDisplayedOnScreen = true;
        runDateTimeShowing(0);
    }

    @Override
    public void setRotation(float rotate) {
        if (!(rotate <= 90 && rotate >= -90)) {
            DialogHelper.INSTANCE.showMessage(DialogHelper.DialogType.WARNING, null, (this.getClass().getName())+ResourceManager.getInstance().resolveString("@string/$msgBoxGnImageViewErrorInvalidAngle"));
            return;
        }
        Animation rotateAnimation = new RotateAnimation(rotate, rotate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        setAnimation(rotateAnimation);
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public GnValue getData() {
        String dataType = TagUtils.getAttribute("gn:dataType", getTag());

        GnValue data = null;

        if (dataType != null) {
            if (!ColumnDefinitions.definitions.containsKey(dataType)) {
                DialogHelper.INSTANCE.showMessage(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().resolveString("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType\n\n For widget: \n" + getTag().toString());
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: NULL): NULL");
                return data;
            }
        }

        else dataType = "text";

        if (dataType.equals("text")) {
            data = new DtText(getText().toString().trim());
        }

        else if (dataType.equals("number")) {
            // Commas become dots before parsing, so "3,5" yields 3.5. Text that is still not a
            // decimal yields null.
            String number = getText().toString().trim().replace(",", ".");

            if (NumberUtils.isDecimal(number)) data = new DtNumber(new Double(number));
        }

        if(data != null) Logger.log(Logger.LogCategory.GNVALUE, TAG, "(id: "+TagUtils.getAttribute("android:id", getTag())+", type: "+data.getDataType()+"): "+data);
        else Logger.log(Logger.LogCategory.GNVALUE, TAG, "(id: "+TagUtils.getAttribute("android:id", getTag())+", type: NULL): "+data);


        return data;
    }

    @Override
    public boolean setData(GnValue data) {

    if (data == null)
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: NULL): NULL");
    else
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: "+TagUtils.getAttribute("android:id", getTag())+", type: "+data.getDataType()+"): "+data.toString());

        // Starts as "" rather than null. For DATETIME, DATE, TIME, POINTER and LOOKUP with a null
        // inner value, the break keeps "" and the text is cleared. Invalid TEXT, NUMBER, IBEACON
        // or COUNTER values set null instead and keep the old text.
        String textToPut = "";

        if (data != null && data.getDataType() != null) {
            switch (data.getDataType()) {
                case TEXT:
                    if (!InstanceUtils.checkIfValueIsValid(data, DtText.class)) {
                        textToPut = null;
                    } else {
                        textToPut = data.getValue(DtText.class).getText();
                    }
                    break;

                case NUMBER:
                    if(!InstanceUtils.checkIfValueIsValid(data, DtNumber.class)) {
                        textToPut = null;
                    } else {
                        // Sets the format on the passed value object itself, so that value keeps
                        // decimalFormat afterwards.
                        data.getValue(DtNumber.class).setFormat(decimalFormat);
                        textToPut = data.getValue(DtNumber.class).toString();
                    }
                    break;

                case IBEACON:
                    if(!InstanceUtils.checkIfValueIsValid(data, DtIBeacon.class)) {
                        textToPut = null;
                    } else {
                        textToPut = String.valueOf(((DtIBeacon) data).getIBeacon());
                    }
                    break;

                case DATETIME:
                    if (data.getValue(DtDateTime.class) == null) break;

                    if (dateTimeFormat != null)
                        textToPut = DateFormatter.format(data.getValue(DtDateTime.class).getDateTime(), dateTimeFormat, null, null);

                    else
                        textToPut = String.valueOf(data.getValue(DtDateTime.class).getDateTime());

                    break;

                case DATE:
                    if (data.getValue(DtDate.class) == null) break;

                    if (dateTimeFormat != null)
                        textToPut = DateFormatter.format(data.getValue(DtDate.class).getDate(), dateTimeFormat, null, null);

                    else
                        textToPut = String.valueOf(data.getValue(DtDate.class).getDate());

                    break;

                case TIME:
                    if (data.getValue(DtTime.class) == null) break;

                    if (dateTimeFormat != null)
                        textToPut = DateFormatter.format(data.getValue(DtTime.class).getTime(), dateTimeFormat, null, null);

                    else
                        textToPut = String.valueOf(data.getValue(DtTime.class).getTime());

                    break;

                case POINTER:
                    if (data.getValue(DtPointer.class) == null) break;
                    textToPut = data.getValue(DtPointer.class).getValueAsString();
                    break;

                case LOOKUP:
                    if (data.getValue(DtLookup.class) == null) break;
                    textToPut = data.getValue(DtLookup.class).getValueAsString();
                    break;

                case ENUM:
                    textToPut = data.getValue(DtEnum.class).getCurrentLocalizedValue();
                    break;

                case PHONENUMBERS:
                    // Only the first phone number is shown. An empty list keeps the current text.
                    List<PhoneNumber> numbers = (List<PhoneNumber>) data.getValue(List.class);

                    if(numbers.size() == 0) {
                        textToPut = null;
                    } else {
                        PhoneNumber phoneNumber = numbers.get(0);
                        textToPut = phoneNumber.getPhoneNumber();
                    }
                    break;

                case GPS:
                    // Shown as "latitude,longitude" with no space.
                    textToPut = data.getValue(DtGps.class).getLatitude()+","+data.getValue(DtGps.class).getLongitude();
                    break;

                case COUNTER:
                    if(!InstanceUtils.checkIfValueIsValid(data, DtCounter.class)) {
                        textToPut = null;
                    } else {
                        textToPut = Long.toString(data.getValue(DtCounter.class).getLongNumber());
                    }
                    break;

                default:
                    textToPut = null;
                    break;
            }

            // Truncation happens before HTML parsing, so markup counts toward the limit. With a
            // limit of 5, "abcdefg" shows "abcde".
            if (textToPut != null) {
                if (textToPut.length() > customMaxLength) {
                    textToPut = textToPut.substring(0, customMaxLength);
                }

                setText(android.text.Html.fromHtml(textToPut));
            }
        }

        else {
            setText("");
        }

        return false;
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler handler) { }

    /**
     * A null argument keeps the current format.
     */
    public void setdecimalFormat(SpannableStringBuilder newFormat){
        if(newFormat != null) decimalFormat = newFormat.toString();
    }

    /**
     * Only these four exact, case-sensitive spellings are recognised. Any other value leaves
     * gravity unchanged.
     */
    public void sets_Gravity(SpannableStringBuilder gravity){
        String gr = gravity.toString();

        if (gr.equals("CENTER_HORIZONTAL")) this.setGravity(Gravity.CENTER_HORIZONTAL);

        else if (gr.equals("top|left")) this.setGravity(Gravity.TOP|Gravity.LEFT);

        else if (gr.equals("bottom")) this.setGravity(Gravity.BOTTOM);

        else if(gr.equals("bottom|center") || gr.equals("center|bottom")) this.setGravity(Gravity.BOTTOM|Gravity.CENTER);
    }

    /**
     * Null clears the text rather than leaving it as it was.
     */
    public void sets_Text(SpannableStringBuilder text){
        if(text != null) this.setText(text);
        else this.setText("");
    }

    /**
     * Recognises only "bold", "boldItalic" and "italic". Passing a null typeface keeps the default
     * family with the chosen style.
     */
    public void sets_textStyle(SpannableStringBuilder style){
        if(style != null){
            String textStyle = style.toString();

            if (textStyle.equals("bold")) this.setTypeface(null, Typeface.BOLD);

            else if (textStyle.equals("boldItalic")) this.setTypeface(null, Typeface.BOLD_ITALIC);

            else if(textStyle.equals("italic")) this.setTypeface(null, Typeface.ITALIC);
        }
    }

    public void setAutoLink(SpannableStringBuilder builder) { }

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
    public void onLanguageChange() {
        setError(null);

        HashMap map = (HashMap) getTag();

        DataType dt = TagUtils.getAttribute("gn:dataType", map) != null ? DataType.getDataTypeByValue(TagUtils.getAttribute("gn:dataType", map)) : null;

        if(dt == DataType.NUMBER) {
            setData(getData());
        }

        String s = (String) map.get("android:text");

        if(s != null) {
            setText(Html.fromHtml(ResourceManager.getInstance().resolveString(s)));
        }
    }

    @Override
    public DataType getDataType() {
        String dataType = TagUtils.getAttribute("gn:dataType", getTag());
        if(dataType != null) {
            return DataType.getDataTypeByValue(TagUtils.getAttribute("gn:dataType", getTag()));
        } else {
            return DataType.TEXT;
        }
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    public boolean isDisplayedOnScreen() {
        return isDisplayedOnScreen;
    }

    public boolean isBlinking() {
        return isBlinking;
    }

    public void setBlinking(boolean blinking) {
        isBlinking = blinking;
    }

    /**
     * Valid only once defaultTextColorCaptured is true.
     */
    private int defaultTextColor = -1;
    /**
     * Set by the first setTextColor(int) call so that the default color is captured only once.
     */
    private boolean defaultTextColorCaptured = false;

    @Override
    public void resetWidget(){
        if(defaultTextColorCaptured) setTextColor(defaultTextColor);
    }

    @Override
    public void setTextColor(int color){
        if(!defaultTextColorCaptured) {
			defaultTextColor = getTextColors().getDefaultColor();
			defaultTextColorCaptured = true;
		}
        super.setTextColor(color);
    }
}
