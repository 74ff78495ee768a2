/*
 * Turns layout XML attribute name and value pairs into calls on Android views and reports whether
 * each attribute was consumed. applyAttribute switches on the full attribute name, checks the
 * view's runtime type, converts the value (mostly through LayoutXmlInflater.convertValue or
 * parseDimension) and calls the matching setter. Drawable references are looked up in the
 * ResourceManager singleton for an ObrolioApp built from the package name, and a new instance is
 * made from the drawable's constant state before it is set. applyStyle handles "gn:style":
 * collectStyleAttributes gathers attributes along the style's parent chain without overriding what
 * the view already sets, and the result is fed back into parser.applyAttributesToView.
 * applyAttributeWithLifeCycle tries the style path first and hands anything left over to views
 * implementing GnWidgetLifeCycle.
 */
package com.obrolio.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.resources.ResourceManager;
import app.resources.ResourceUtils;

import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.TimePicker;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import app.action.ExpressionEvaluator;
import app.diagnostics.AppShortcuts;
import app.diagnostics.BitmapUtils;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import logging.Logger;

/**
 * Applies XML properties.
 */
public abstract class AttributeApplier {

    /**
     * Tag.
     */
    private static final String TAG = "com.obrolio.layout.d";

    /**
     * Returns true when the attribute was applied or deliberately accepted, and false when the
     * name is not listed or the view type has no matching branch, so a caller can try other
     * handlers. Some names ("android:src", "android:background", "android:ellipsize",
     * "android:completionThreshold", "android:ems", "android:buttonTint") return true whatever the
     * view type is. Any exception thrown by a conversion, cast, parse or setter is caught at the
     * bottom and turned into false.
     */
    public static boolean applyAttribute(String packageName, View cur, String name, String value,
                                         LayoutXmlInflater parser, Context context) {
        // The outer try covers every case. A ClassCastException from casting a converted value, a
        // NumberFormatException from Integer.parseInt, an IllegalArgumentException from
        // Color.parseColor and a NullPointerException from a missing drawable all end as a printed
        // stack trace and a false result.
        try{
            // A string switch compares with equals, so names must match exactly, including the
            // "android:" prefix and case; "android:Text" falls to the final return false.
            switch (name) {
                case "android:id":
                    // With a null target type, convertValue is expected to return an Integer id
                    // here; any other type fails the cast and is caught, returning false.
                    cur.setId((Integer) parser.convertValue(cur, name, value, null));
                    return true;
                case "android:descendantFocusability":
                    // Only a ViewGroup has descendant focusability; any other view breaks out and
                    // reaches the return false after the switch.
                    if(cur instanceof ViewGroup) {
                        ((ViewGroup) cur).setDescendantFocusability((Integer) parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    break;
                case "android:text":
                    if (cur instanceof TextView) {
                        ((TextView) cur).setText((SpannableStringBuilder) parser.convertValue(cur, name, value, null));

                        // Letter spacing comes from the view's tag rather than from an attribute,
                        // and it is handled only after setText because the older path builds
                        // spacing into the text that was just set.
                        if (TagUtils.hasKey("gn:letterSpacing", cur.getTag())) {
                            String letterVal = TagUtils.getValue("gn:letterSpacing", cur.getTag());
                            // From API 25 the native setter is used, but only when the tag value
                            // parses as a decimal; a non-numeric value is silently skipped.
                            if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.N_MR1)) {
                                if (NumberUtils.isDecimal(letterVal)) {
                                    ((TextView) cur).setLetterSpacing(Float.valueOf(letterVal));
                                }
                            } else {
                                // Below API 25 the text just set is rebuilt with spacing spans by
                                // GnTextView; a null result keeps the plain text already on the
                                // view.
                                SpannableString spannableString = GnTextView.getTextWithLetterSpacing(((TextView) cur).getText(), letterVal);
                                if (spannableString != null) {
                                    ((TextView) cur).setText(spannableString, TextView.BufferType.SPANNABLE);
                                }
                            }
                        }
                        // Reached whether or not a letter-spacing tag exists, so any TextView
                        // reports the text as handled.
                        return true;
                    }
                    break;
                case "android:textColor":
                    // Conversion failures are caught here and turned into a break rather than
                    // reaching the outer catch, so the result is the same false from the end of
                    // the method.
                    try{
                        if (cur instanceof TextView) {
                            ((TextView) cur).setTextColor((Integer) parser.convertValue(cur, name, value, int.class));
                            // The GnEditText and GnDropDown branches below are only tried for
                            // views that are not TextView instances.
                            return true;
                        }else if (cur instanceof GnEditText) {
                            ((GnEditText) cur).setTextColor((Integer) parser.convertValue(cur, name, value, int.class));
                            return true;
                        }else if(cur instanceof GnDropDown){
                            ((GnDropDown) cur).setTextColor((Integer) parser.convertValue(cur, name, value, int.class));
                            return true;
                        }
                        // A view type that has no text color leaves the switch and returns false.
                        break;
                    }catch (Exception e){
                        e.printStackTrace();
                        break;
                    }

                // The value goes straight to Color.parseColor, so only literals such as
                // "#80FF0000" or named colors work here; an "@color/..." reference throws and is
                // caught by the outer handler as false.
                case "android:textColorHint":
                    if (cur instanceof TextView) {
                        ((TextView) cur).setHintTextColor(Color.parseColor(value));
                        return true;
                    } else if (cur instanceof GnEditText) {
                        ((GnEditText) cur).setTextColorHint(Color.parseColor(value));
                        return true;
                    }
                    break;
                // The float is passed to the one-argument TextView.setTextSize, which reads it as
                // scaled pixels, so "14" becomes 14sp whatever unit convertValue stripped.
                case "android:textSize":
                    try {
                        if (cur instanceof TextView) {
                            ((TextView) cur).setTextSize((Float) parser.convertValue(cur, name, value, float.class));
                            return true;
                        } else if (cur instanceof GnEditText) {
                            ((GnEditText) cur).setTextSize((Float) parser.convertValue(cur, name, value, float.class));
                            return true;
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                // Both names share one conversion. A Typeface result replaces the family and keeps
                // bold when the current typeface is bold; any other result is cast to an Integer
                // style and applied with a null family, which keeps the default font with that
                // style. convertValue runs up to three times for one attribute.
                case "android:typeface":
                case "android:textStyle":
                    if (cur instanceof TextView) {
                        if (parser.convertValue(cur, name, value, null) instanceof Typeface) {
                            if (((TextView) cur).getTypeface() != null &&
                                    ((TextView) cur).getTypeface().isBold()) {
                                ((TextView) cur).setTypeface(
                                        (Typeface) parser.convertValue(cur, name, value, null),
                                        Typeface.BOLD);
                            } else {
                                ((TextView) cur).setTypeface((Typeface) parser.convertValue(cur, name, value, null));
                            }
                        } else {
                            ((TextView) cur).setTypeface(null,
                                    (Integer) parser.convertValue(cur, name, value, null));
                        }
                        return true;
                    }
                    // A non-TextView returns false directly, which is the same result as breaking
                    // out of the switch.
                    return false;
                case "android:fadeScrollbars":
                    if (!(cur instanceof ScrollView)) {
                        break;
                    }
                    // Boolean.parseBoolean treats anything other than "true" (ignoring case) as
                    // false, so a typo disables fading instead of failing.
                    cur.setScrollbarFadingEnabled(Boolean.parseBoolean(value));
                    return true;
                case "android:minLines":
                    // EditText is a TextView, so the first two branches behave the same. The
                    // GnEditText branch forwards to its inner edit text, and a non-numeric value
                    // is caught by the outer handler.
                    if (cur instanceof EditText) {
                        ((EditText) cur).setMinLines(Integer.parseInt(value));
                        return true;
                    } else if (cur instanceof TextView) {
                        ((TextView) cur).setMinLines(Integer.parseInt(value));
                        return true;
                    } else if (cur instanceof GnEditText) {
                        ((GnEditText) cur).getEditText().setMinLines(Integer.parseInt(value));
                        return true;
                    }
                    break;
                // Each branch installs a single LengthFilter through setFilters, which replaces
                // any filters already on the field. For example "10" limits input to ten
                // characters. Both custom text types also record the limit in customMaxLength; a
                // plain TextView is not covered and returns false.
                case "android:maxLength":
                    if (cur instanceof GnEditText) {
                        ((GnEditText) cur).customMaxLength = Integer.parseInt(value);
                        ((GnEditText) cur).getEditText()
                                .setFilters(new InputFilter[]
                                        {new InputFilter.LengthFilter
                                                (Integer.parseInt(value))});
                        return true;
                    } else if (cur instanceof GnTextView) {
                        ((GnTextView) cur).customMaxLength = Integer.parseInt(value);
                        ((GnTextView) cur)
                                .setFilters(new InputFilter[]
                                        {new InputFilter.LengthFilter
                                                (Integer.parseInt(value))});
                        return true;
                    } else if (cur instanceof GnAutoCompleteTextView) {
                        ((GnAutoCompleteTextView) cur).getAutoCompleteTextView()
                                .setFilters(new InputFilter[]
                                        {new InputFilter.LengthFilter
                                                (Integer.parseInt(value))});
                        return true;
                    }
                    break;
                // The value is evaluated as an expression first; a PICTURES result supplies the
                // address of its first media item, and any other result is turned into a string.
                // An empty media list throws on get(0) and ends as false. The evaluator runs twice
                // for one value.
                case "android:src":
                    String srcValue;
                    if(ExpressionEvaluator.evaluate(null,null,value).getDataType()== DataType.PICTURES){
                        DtPictures dtPictures = ExpressionEvaluator.evaluate(null,null,value).getValue(DtPictures.class);
                        srcValue = dtPictures.getMediaAddress().get(0).getMediaAddress();
                    }else{
                        srcValue = ExpressionEvaluator.evaluate(null,null,value).toString();
                    }
                    // Only "@" references on an ImageView load an image. Other values, or other
                    // view types, leave the image as it is but still reach the return true below.
                    if ((cur instanceof ImageView) && srcValue.startsWith("@")) {
                        Drawable coreDrawable;
                        // A null result means the reference was not found, and the current image
                        // is kept.
                        GnDrawable gnDrawable = ResourceManager.getInstance().getDrawable(new ObrolioApp(packageName),srcValue);
                        if (gnDrawable != null) {
                            // When the resource has a nine-patch form, that form is used. In both
                            // cases newDrawable gives this view its own instance rather than the
                            // object held by ResourceManager.
                            if (gnDrawable.getNinePatchDrawable() == null) {
                                coreDrawable = gnDrawable.getDrawable().getConstantState().newDrawable();
                            } else {
                                coreDrawable = ((NinePatchDrawable) gnDrawable.getNinePatchDrawable().
                                        getConstantState().newDrawable());
                            }
                            ((ImageView) cur).setImageDrawable(coreDrawable);
                        }
                    }

                    //Setting background pressed
                    if ((cur instanceof Button || cur instanceof GnButton || cur instanceof ImageView) &&
                            cur.getTag() != null && TagUtils.hasKey("gn:setBackgroundPressed", cur.getTag())) {
                        // The tag names the drawable to show while pressed; it is placed in a
                        // StateListDrawable in front of a snapshot of the view's current look.
                        // StateListDrawable picks the first entry that matches, so the pressed
                        // entry must be added before the WILD_CARD entry or the default would
                        // always win.
                        String pressedBgVal = TagUtils.getValue("gn:setBackgroundPressed", cur.getTag());
                        GnDrawable gnDrawableBg = ResourceManager.getInstance().getDrawable(new ObrolioApp(packageName), pressedBgVal);
                        if (gnDrawableBg != null) {
                            StateListDrawable states = new StateListDrawable();
                            states.addState(new int[]{android.R.attr.state_pressed},
                                    gnDrawableBg.getDrawableVal());

                            Drawable defaultStateBg;
                            if (gnDrawableBg.getNinePatchDrawable() == null) {
                                // For a non-nine-patch pressed drawable, the default state is a
                                // bitmap copy: a button's background, or an ImageView's image (the
                                // one just set from src) with its background as fallback.
                                Bitmap bm;
                                if (cur instanceof Button || cur instanceof GnButton) {
                                    bm = BitmapUtils.drawableToBitmap(cur.getBackground());
                                } else {
                                    bm = BitmapUtils.drawableToBitmap(((ImageView) cur).getDrawable());
                                    if(bm == null){
                                        bm = BitmapUtils.drawableToBitmap(((ImageView) cur).getBackground());
                                    }
                                }
                                // The bitmap is wrapped with the context's resources so it is
                                // scaled for the screen density.
                                defaultStateBg = new BitmapDrawable(context.getResources(), bm);
                            } else {
                                // For a nine-patch pressed drawable, the default state copies the
                                // current background's constant state instead; an ImageView
                                // prefers its background and falls back to its image.
                                if (cur instanceof Button || cur instanceof GnButton) {
                                    defaultStateBg = cur.getBackground().getConstantState().newDrawable();
                                } else {
                                    if(((ImageView) cur).getBackground() != null)
                                        defaultStateBg = ((ImageView) cur).getBackground().getConstantState().newDrawable();
                                    else
                                        defaultStateBg = ((ImageView) cur).getDrawable().getConstantState().newDrawable();
                                }
                            }
                            // Add the normal state using the default view
                            // background
                            states.addState(StateSet.WILD_CARD, defaultStateBg);

                            // The image now lives in the background state list, so it is cleared
                            // from the foreground; otherwise it would be drawn over the pressed
                            // background.
                            if(cur instanceof ImageView)
                                ((ImageView) cur).setImageDrawable(null);

                            // View.setBackground exists from API 16; older releases use
                            // setBackgroundDrawable, which does the same job.
                            if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                cur.setBackground(states);
                            } else {
                                cur.setBackgroundDrawable(states);
                            }
                        }
                    }

                    // Returned for every view type once the value has been evaluated, even when
                    // nothing was applied.
                    return true;
                case "android:adjustViewBounds":
                    if (cur instanceof ImageView) {
                        // From API 23 the attribute is accepted without calling the setter; only
                        // older releases apply the converted boolean. GnMediaGallery accepts it
                        // with no action.
                        if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.M)) {
                            return true;
                        }
                        ((ImageView) cur).setAdjustViewBounds((boolean) parser.convertValue(cur, name, value, null));
                        return true;
                    } else if (cur instanceof GnMediaGallery) {
                        return true;
                    }
                    break;
                // The value is resolved the same way as for src. The prefix then picks the path:
                // "#" means a color and "@" means a drawable reference; other strings set nothing
                // but still return true.
                case "android:background":
                    String actualValue;
                    if(ExpressionEvaluator.evaluate(null,null,value).getDataType() == DataType.PICTURES){
                        DtPictures dtPictures = ExpressionEvaluator.evaluate(null,null,value).getValue(DtPictures.class);
                        actualValue = dtPictures.getMediaAddress().get(0).getMediaAddress();
                    }else{
                        actualValue = ExpressionEvaluator.evaluate(null,null,value).toString();
                    }
                    if(actualValue.startsWith("#")){
                        // GnEditText has its own int overload for a color background; every other
                        // view uses View.setBackgroundColor.
                        if(cur instanceof GnEditText){
                            ((GnEditText) cur).setBackground(Color.parseColor(actualValue));
                        }else{
                            cur.setBackgroundColor(Color.parseColor(actualValue));
                        }
                    }else if(actualValue.startsWith("@")){
                        Drawable coreDrawable = null;
                        // If the reference is not found, coreDrawable stays null and the null is
                        // still set below, which removes the existing background.
                        GnDrawable gnDrawable = ResourceManager.getInstance().getDrawable(new ObrolioApp(packageName),actualValue);
                        if (gnDrawable != null) {
                            if (gnDrawable.getNinePatchDrawable() == null) {
                                coreDrawable = gnDrawable.getDrawable().getConstantState().newDrawable();
                            } else {
                                coreDrawable = ((NinePatchDrawable) gnDrawable.getNinePatchDrawable().
                                        getConstantState().newDrawable());
                            }
                        }

                        // Setting a nine-patch background replaces the view's padding with the
                        // padding built into the nine-patch. The current padding is saved here and
                        // restored afterwards. For example, padding 8,8,8,8 with a nine-patch that
                        // has 12px insets ends back at 8,8,8,8.
                        int left=0,top=0,right=0,bottom=0;
                        if(coreDrawable instanceof NinePatchDrawable){
                            left = cur.getPaddingLeft();
                            top = cur.getPaddingTop();
                            right = cur.getPaddingRight();
                            bottom = cur.getPaddingBottom();
                        }

                        // For GnEditText the drawable goes on the inner edit text, not on the
                        // wrapper view.
                        if(cur instanceof GnEditText){
                            if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                ((GnEditText) cur).getEditText().setBackground(coreDrawable);
                            } else {
                                ((GnEditText) cur).getEditText().
                                        setBackgroundDrawable(coreDrawable);
                            }
                        }else {
                            if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                cur.setBackground(coreDrawable);
                            } else {
                                cur.setBackgroundDrawable(coreDrawable);
                            }
                        }
                        if(coreDrawable instanceof NinePatchDrawable) {
                            cur.setPadding(left, top, right, bottom);
                        }
                    }

                    //Setting background pressed
                    if ((cur instanceof Button || cur instanceof GnButton || cur instanceof ImageView) &&
                            cur.getTag() != null && TagUtils.hasKey("gn:setBackgroundPressed", cur.getTag())) {
                        // The pressed value may be a color literal or a drawable reference.
                        // Color.parseColor is used as the test: it throws IllegalArgumentException
                        // for anything it cannot read as a color.
                        String pressedBgTagVal = TagUtils.getValue("gn:setBackgroundPressed", cur.getTag());
                        GnDrawable gnDrawableBg;
                        boolean isColor;
                        try {
                            Color.parseColor(pressedBgTagVal);
                            isColor = true;
                        } catch (IllegalArgumentException e) {
                            isColor = false;
                        }
                        if (isColor) {
                            // A color is wrapped as a GnDrawable around a ColorDrawable so it
                            // takes the same state-list path as a resource drawable.
                            gnDrawableBg = new GnDrawable(new ColorDrawable(Color.parseColor(pressedBgTagVal)));
                        } else {
                            gnDrawableBg = ResourceManager.getInstance().getDrawable(new ObrolioApp(packageName),pressedBgTagVal);
                        }
                        if (gnDrawableBg != null) {
                            StateListDrawable states = new StateListDrawable();
                            // Unlike the src path, the pressed drawable is also used for the
                            // disabled state (a negative attribute id means "not enabled"). Both
                            // entries come before the WILD_CARD default so they are checked first.
                            states.addState(new int[]{android.R.attr.state_pressed},
                                    gnDrawableBg.getDrawableVal());

                            states.addState(new int[]{-android.R.attr.state_enabled},
                                    gnDrawableBg.getDrawableVal());

                            Drawable defaultStateBg;
                            // The default state is captured from the background just set above, so
                            // the "#" or "@" value of this attribute becomes the normal look of
                            // the button.
                            if (gnDrawableBg.getNinePatchDrawable() == null) {
                                Bitmap bm;
                                if (cur instanceof Button || cur instanceof GnButton) {
                                    bm = BitmapUtils.drawableToBitmap(cur.getBackground());
                                } else {
                                    bm = BitmapUtils.drawableToBitmap(((ImageView) cur).getDrawable());
                                    if(bm == null){
                                        bm = BitmapUtils.drawableToBitmap(((ImageView) cur).getBackground());
                                    }
                                }
                                defaultStateBg = new BitmapDrawable(context.getResources(), bm);
                            } else {
                                if (cur instanceof Button || cur instanceof GnButton) {
                                    defaultStateBg = cur.getBackground().getConstantState().newDrawable();
                                } else {
                                    if(((ImageView) cur).getBackground() != null)
                                        defaultStateBg = ((ImageView) cur).getBackground().getConstantState().newDrawable();
                                    else
                                        defaultStateBg = ((ImageView) cur).getDrawable().getConstantState().newDrawable();
                                }
                            }
                            // Add the normal state using the default view
                            // background
                            states.addState(StateSet.WILD_CARD, defaultStateBg);

                            // Clearing the ImageView's image stops it from being drawn over the
                            // pressed and disabled backgrounds.
                            if(cur instanceof ImageView)
                                ((ImageView) cur).setImageDrawable(null);

                            if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                cur.setBackground(states);
                            } else {
                                cur.setBackgroundDrawable(states);
                            }
                        }
                    }

                    // Returned for every view type after evaluation, including values that were
                    // neither "#" nor "@".
                    return true;
                case "android:padding":
                    // The same dimension is parsed four times and applied to all sides, replacing
                    // any earlier side-specific padding.
                    cur.setPadding(
                            (Integer) parser.parseDimension(value),
                            (Integer) parser.parseDimension(value),
                            (Integer) parser.parseDimension(value),
                            (Integer) parser.parseDimension(value));
                    return true;
                case "android:paddingLeft":
                    // Each single-side attribute keeps the other three current values, so
                    // attribute order matters: paddingLeft=4 followed by padding=10 gives 10 on
                    // all sides, while the reverse order gives left 4 and 10 elsewhere.
                    cur.setPadding(
                            (Integer) parser.parseDimension(value),
                            cur.getPaddingTop(),
                            cur.getPaddingRight(),
                            cur.getPaddingBottom());
                    return true;
                case "android:paddingRight":
                    cur.setPadding(
                            cur.getPaddingLeft(),
                            cur.getPaddingTop(),
                            (Integer) parser.parseDimension(value),
                            cur.getPaddingBottom());
                    return true;
                case "android:paddingTop":
                    cur.setPadding(
                            cur.getPaddingLeft(),
                            (Integer) parser.parseDimension(value),
                            cur.getPaddingRight(),
                            cur.getPaddingBottom());
                    return true;
                case "android:paddingBottom":
                    cur.setPadding(
                            cur.getPaddingLeft(),
                            cur.getPaddingTop(),
                            cur.getPaddingRight(),
                            (Integer) parser.parseDimension(value));
                    return true;
                case "android:scaleType":
                    if (cur instanceof ImageView) {
                        ScaleType scaletype = null;
                        // The value is lowercased before matching, so "centerCrop" and
                        // "CENTERCROP" both map to CENTER_CROP.
                        switch (value.toLowerCase()) {
                            case "center":
                                scaletype = ScaleType.CENTER;
                                break;

                            case "centercrop":
                                scaletype = ScaleType.CENTER_CROP;
                                break;

                            case "fitcenter":
                                scaletype = ScaleType.FIT_CENTER;
                                break;

                            case "fitxy":
                                scaletype = ScaleType.FIT_XY;
                                break;

                            case "matrix":
                                scaletype = ScaleType.MATRIX;
                                break;

                            case "fitstart":
                                scaletype = ScaleType.FIT_START;
                                break;

                            case "centerinside":
                                scaletype = ScaleType.CENTER_INSIDE;
                                break;

                            case "fitend":
                                scaletype = ScaleType.FIT_END;
                                break;
                        }
                        ((ImageView) cur).setScaleType(scaletype);
                        return true;
                    }
                    break;
                // TextView and LinearLayout return true. For GnEditText the gravity goes on the
                // inner edit text, since that is where the text is laid out.
                case "android:gravity":
                    if (cur instanceof TextView) {
                        ((TextView) cur).setGravity((Integer) parser.convertValue(cur, name, value, null));
                        return true;
                    } else if (cur instanceof LinearLayout) {
                        ((LinearLayout) cur).setGravity((Integer) parser.convertValue(cur, name, value, null));
                        return true;
                    } else if (cur instanceof GnTextView) {
                        ((GnTextView) cur).setGravity((Integer) parser.convertValue(cur, name, value, null));
                    } else if (cur instanceof GnEditText) {
                        ((GnEditText) cur).getEditText()
                                .setGravity((Integer) parser.convertValue(cur, name, value, null));
                    }
                    return false;
                case "android:ellipsize":
                    // START is the starting value, and values other than the four lowercase names
                    // keep it. Matching is exact, so "End" also gives START. Any view type returns
                    // true, but only a TextView is changed.
                    TruncateAt where = TruncateAt.START;
                    switch (value) {
                        case "start":
                            where = TruncateAt.START;
                            break;
                            
                        case "end":
                            where = TruncateAt.END;
                            break;
                        case "middle":
                            where = TruncateAt.MIDDLE;
                            break;
                        case "marquee":
                            where = TruncateAt.MARQUEE;
                            break;
                    }
                    if (cur instanceof TextView) {
                        ((TextView) cur).setEllipsize(where);
                    }
                    return true;
                case "android:singleLine":
                    if (cur instanceof TextView) {
                        ((TextView) cur).setSingleLine((boolean) parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    break;
                case "android:hint":
                    if (cur instanceof TextView) {
                        ((TextView) cur).setHint((SpannableStringBuilder) parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    break;
                case "android:autoLink":
                    // Nothing is applied here; the attribute only counts as handled when the view
                    // is a GnTextView.
                    return (cur instanceof GnTextView);
                case "android:minWidth":
                    if ((cur instanceof Button) || (cur instanceof GnButton)) {
                        ((Button) cur).setMinWidth((Integer) parser.parseDimension(value));
                        return true;
                    } else if (cur instanceof GnEditText) {
                        ((GnEditText) cur).getEditText().setMinimumWidth((Integer) parser.parseDimension(value));
                        return true;
                    }
                    return false;
                case "android:minHeight":
                    // View.setMinimumHeight accepts any view, so this case always returns true
                    // unless parsing throws.
                    cur.setMinimumHeight((Integer) parser.parseDimension(value));
                    return true;
                case "android:visibility":
                    // convertValue is expected to map the name (for example "gone") to the
                    // matching View visibility constant as an Integer.
                    cur.setVisibility((Integer) parser.convertValue(cur, name, value, null));
                    return true;
                case "android:inputType":
                    // A failed conversion is caught here and breaks to the false result rather
                    // than reaching the outer catch.
                    try {
                        if (cur instanceof EditText) {
                            ((EditText) cur).setInputType(
                                    (Integer) parser.convertValue(cur, name, value, null));
                            return true;
                        } else if (cur instanceof GnEditText) {
                            ((GnEditText) cur).setInputType(
                                    (Integer) parser.convertValue(cur, name, value, null));
                            return true;
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "android:checked":
                    if (cur instanceof CheckBox) {
                        ((CheckBox) cur).setChecked((boolean) parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    break;
                case "android:completionThreshold":
                    // Both this and android:ems return true for any view, but only an
                    // AutoCompleteTextView is changed; a bad number still throws to the outer
                    // handler.
                    if (cur instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) cur).setThreshold(Integer.parseInt(value));
                    }
                    return true;
                case "android:ems":
                    if (cur instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) cur).setEms(Integer.parseInt(value));
                    }
                    return true;
                case "android:clickable":
                    cur.setClickable((boolean) parser.convertValue(cur, name, value, null));
                    return true;
                case "android:orientation":
                    if (cur instanceof LinearLayout) {
                        ((LinearLayout) cur).setOrientation(
                                (Integer) parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    return false;
                case "android:scrollHorizontally":
                    if (cur instanceof TextView) {
                        ((TextView) cur).setHorizontallyScrolling(
                                (boolean) parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    return false;
                case "android:divider":
                    // "#" values become a ColorDrawable, and "@" references are copied from the
                    // resource. Any other value, or a reference that is not found, leaves divider
                    // null, and ListView.setDivider(null) removes the divider.
                    if (cur instanceof ListView) {
                        Drawable divider = null;
                        if(value.startsWith("#")){
                            divider = new ColorDrawable(Color.parseColor(value));
                        }else if(value.startsWith("@")){
                            GnDrawable gnDrawable = ResourceManager.getInstance()
                                    .getDrawable(new ObrolioApp(packageName), value);
                            if (gnDrawable != null) {
                                if (gnDrawable.getNinePatchDrawable() == null) {
                                    divider = gnDrawable.getDrawable().getConstantState().newDrawable();
                                } else {
                                    divider = ((NinePatchDrawable) gnDrawable.getNinePatchDrawable().
                                            getConstantState().newDrawable());
                                }
                            }
                        }
                        ((ListView) cur).setDivider(divider);
                        return true;
                    }
                    return false;
                case "android:dividerHeight":
                    if (cur instanceof ListView) {
                        ((ListView) cur).setDividerHeight((Integer) parser.parseDimension(value));
                        return true;
                    } else if (cur instanceof ExpandableListView) {
                        ((ExpandableListView) cur).setDividerHeight((Integer) parser.parseDimension(value));
                        return true;
                    }
                    return false;
                case "android:scrollbarSize": {
                    // Only a ListView takes the scrollbar size here; other views return false even
                    // though View has the same setter.
                    if (cur instanceof ListView) {
                        ((ListView) cur).setScrollBarSize((Integer) parser.parseDimension(value));
                        return true;
                    } else {
                        return false;
                    }
                }
                case "android:weightSum":
                    if (cur instanceof LinearLayout) {
                        ((LinearLayout) cur).setWeightSum((Integer)
                                parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    return false;
                case "android:enabled":
                    // View.setEnabled does not reach child views, so for GnDateTimePicker the
                    // inner date and time pickers, found by id, are enabled or disabled as well.
                    boolean enabled = (boolean)parser.convertValue(cur, name, value, null);
                    if(cur instanceof GnDateTimePicker){
                        cur.setEnabled(enabled);
                        ((DatePicker) cur.findViewById(R.id.dpDate)).setEnabled(enabled);
                        ((TimePicker) cur.findViewById(R.id.dpTime)).setEnabled(enabled);
                    }else{
                        cur.setEnabled(enabled);
                    }

                    return true;
                case "android:groupIndicator":
                    if (cur instanceof ExpandableListView) {
                        // Only "@null" acts, removing the group indicator; any other value is
                        // accepted on an ExpandableListView without change.
                        if(value.equals("@null")) {
                            ((ExpandableListView) cur).setGroupIndicator(null);
                        }
                        return true;
                    }
                    return false;
                case "android:listSelector":
                    if (cur instanceof ExpandableListView) {
                        // "@null" installs an empty StateListDrawable, which draws nothing in any
                        // state, so list items show no selection highlight.
                        if(value.equals("@null")) {
                            ((ExpandableListView) cur).setSelector(new StateListDrawable());
                        }
                        return true;
                    }
                    return false;
                case "android:fillViewport":
                    if(cur instanceof ScrollView) {
                        ((ScrollView) cur).setFillViewport((boolean)
                                parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    return false;
                case "android:baselineAlignBottom":
                    if (cur instanceof ImageView) {
                        ((ImageView) cur).setBaselineAlignBottom((boolean)
                                parser.convertValue(cur, name, value, null));
                        return true;
                    }
                    return false;
                case "android:buttonTint":
                    if (cur instanceof CheckBox) {
                        // Each row pairs a state set with one color. ColorStateList uses the first
                        // row that matches, so every enabled box matches the first row.
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_enabled}, // enabled
                                new int[]{-android.R.attr.state_enabled}, // disabled
                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_pressed}  // pressed
                        };

                        // The same parsed color fills all four rows, so the tint looks the same in
                        // every state. A view that is not a CheckBox still reaches return true.
                        int[] colors = new int[]{
                                Color.parseColor(value),
                                Color.parseColor(value),
                                Color.parseColor(value),
                                Color.parseColor(value)
                        };
                        ColorStateList colorList = new ColorStateList(states, colors);
                        ((CheckBox) cur).setButtonTintList(colorList);
                    }
                    return true;
                case "android:focusable":
                    // This and android:focusableInTouchMode apply to any view and return true
                    // unless the boolean conversion fails.
                    cur.setFocusable((boolean) parser.convertValue(cur, name, value, null));
                    return true;
                case "android:focusableInTouchMode":
                    cur.setFocusableInTouchMode((boolean) parser.convertValue(cur, name, value, null));
                    return true;
            }
            // Reached for attribute names not listed above and for cases that break out because
            // the view type has no matching branch.
            return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Handles only "gn:style" and returns false for every other name. A GnStyle result is expanded
     * along its parent chain into a new map that excludes keys in styleAttr, the view's own
     * attributes, and the result is applied through parser.applyAttributesToView. A String result
     * means the style reference could not be resolved: it is logged and reported as handled, so
     * callers do not pass it on elsewhere. Any other result, including null, returns false. The
     * attribute collection is wrapped in START and END style-tree log events.
     */
    public static boolean applyStyle(String packageName, View cur, String name, String value,
                                     LayoutXmlInflater parser, HashMap styleAttr) throws
            FileNotFoundException {
        switch (name) {
            case "gn:style":
                Object obj = parser.convertValue(cur, name, value, null);
                if ((obj == null) || !(obj instanceof GnStyle)) {
                    if (obj instanceof String) {
                        Logger.log(Logger.LogCategory.PARSING, TAG, "Style was not found:"
                                + obj);
                        return true;
                    }
                    return false;
                }
                HashMap styleAttrs = new HashMap();
                // The app id comes from the style reference itself, so parent styles are looked up
                // in the app that defines the style, which may differ from packageName.
                String xmlAppId = ResourceUtils.extractAppId(value);
                // The view's android:id from its own attributes labels the log entries; when it is
                // missing, the view's class name is used instead.
                String id = ((String) styleAttr.get("android:id"));
                if (id == null) {
                    id = cur.getClass().getName();
                }
                Logger.LogEvent Event = Logger.LogEvent.START;
                Logger.logStyleTree(TAG, Logger.LogCategory.STYLE_TREE, Event,
                        packageName, id, null, null, null, null, null);
                collectStyleAttributes(packageName, cur, xmlAppId, styleAttrs, styleAttr,
                        (GnStyle) obj, true);
                Event = Logger.LogEvent.END;
                Logger.logStyleTree(TAG, Logger.LogCategory.STYLE_TREE, Event,
                        packageName, id, null, null, null, null, null);
                // The third argument is true here, and the map holds only attributes that came
                // from the style chain.
                parser.applyAttributesToView(cur, styleAttrs, true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Fills styleAttrs in place and returns it, or returns null when gnStyle is null. The first
     * value found for a key wins: keys in styleAttr (set on the view) are never taken, and a key
     * collected from a style blocks the same key in its parents. For example, if the view sets
     * textColor, the style sets textColor and textSize, and the parent sets textSize and padding,
     * the result is textSize from the style and padding from the parent.
     */
    public static HashMap collectStyleAttributes(String packageName, View cur, String xmlAppId,
                                                 HashMap styleAttrs,
                                                 HashMap styleAttr,
                                                 GnStyle gnStyle, boolean logStyles) {
        if (gnStyle != null) {
            if (gnStyle.getAttributeValues() != null) {
                // Each copied entry can be logged with the style name, its parent and its app id,
                // so the style-tree log shows where every collected value came from.
                for (Map.Entry<String, String> entry : gnStyle.getAttributeValues().entrySet()) {
                    if (!styleAttr.containsKey(entry.getKey()) &&
                            !styleAttrs.containsKey(entry.getKey())) {
                        styleAttrs.put(entry.getKey(), entry.getValue());
                        if (logStyles) {
                            String id = ((String) styleAttr.get("android:id"));
                            if (id == null) {
                                id = cur.getClass().getName();
                            }
                            Logger.logStyleTree(TAG, Logger.LogCategory.STYLE_TREE,
                                    Logger.LogEvent.ATTRIBUTE, packageName, id, gnStyle.getName(),
                                    gnStyle.getParent(), entry.getKey(), entry.getValue(),
                                    gnStyle.getAppId());
                        }
                    }
                }
            }
            // The parent is resolved by adding ResourceUtils.STYLE_PREFIX to its name in
            // xmlAppId's app. A parent that is not found ends the walk without an error, and what
            // has been collected so far is kept.
            if (gnStyle.getParent() != null) {
                GnStyle parent = ResourceManager.getInstance().getStyle(new ObrolioApp(xmlAppId),
                        ResourceUtils.STYLE_PREFIX +
                                gnStyle.getParent());
                if (parent != null) {
                    collectStyleAttributes(packageName, cur, xmlAppId, styleAttrs, styleAttr, parent,
                            logStyles);
                }
            }
        }
        return gnStyle == null ? null : styleAttrs;
    }

    /**
     * Tries the style path first. If that did not consume the attribute and the view implements
     * GnWidgetLifeCycle, the view's invokeObrolioMethod is called with methodName and may consume
     * it. For other views, any name except "gn:style" returns false. FileNotFoundException is
     * passed through from applyStyle or the lifecycle call to the caller.
     */
    public static boolean applyAttributeWithLifeCycle(
            String packageName, String methodName, View cur, String name, String value,
            LayoutXmlInflater parser, HashMap styleAttr) throws
            FileNotFoundException {
        boolean flag = applyStyle(packageName, cur, name, value, parser, styleAttr);
        if ((cur instanceof GnWidgetLifeCycle) && !flag) {
            flag = ((GnWidgetLifeCycle) cur).invokeObrolioMethod(methodName, cur, name, value,
                    parser);
        }
        return flag;
    }

}
