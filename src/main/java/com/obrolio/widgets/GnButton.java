/*
 * Implements a button for layout-driven screens that can switch between a checked and an unchecked
 * background and restore a state-list background on enable and disable. invokeObrolioMethod loads
 * the two backgrounds from layout attributes. setState or setButtonState then picks one of them.
 * disableWidget records which state-list entry matches the enabled state so that enableWidget can
 * select it again. Paddings are saved in the constructors and put back in onSetTagComplete, after
 * the tag's attributes have been applied.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import app.action.ActionHandler;
import app.resources.ResourceManager;

public class GnButton extends Button implements GnWidgetLifeCycle, GnWidgetUIChanges, GnWidgetDataChanges {
    public static String ATTRIB_STATE = "gn:buttonState";

    /**
     * Chosen by applyStateBackground from state: checked when true, unchecked when false.
     */
    private Drawable backgroundUnchecked;
    private Drawable backgroundChecked;

    boolean state;

    private ResourceManager resHandler;
    private int orientation;
    /**
     * Captured in the constructor right after super(), before any background from the layout is
     * applied.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    /**
     * Saved by disableWidget so enableWidget can restore it if the background is gone.
     * selectedDrawableStateIndex holds the entry matching state_enabled; it stays -1 until found,
     * which happens only on API 29 and above.
     */
    private StateListDrawable stateListDrawable;
    int selectedDrawableStateIndex = -1;

    public GnButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        savePaddings();
        setGravity(Gravity.CENTER);
    }

    /**
     * Paddings are captured at construction and restored by onSetTagComplete.
     */
    public GnButton(Context context, int orientation) {
        super(context);
        this.orientation = orientation;
        savePaddings();
        setGravity(Gravity.CENTER);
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
    public void backLoad() {
        // A disabled button is enabled and disabled again, which reruns disableWidget's drawable
        // selection on the current background.
        if (ViewUtils.Companion.isWidgetDisabled(this)) {
            enableWidget();
            disableWidget();
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler handler) {

    }

    @Override
    public boolean invokeObrolioMethod(String packageName, View view, String name, String value, LayoutXmlInflater inflater) {
        boolean ret = false;
        switch (name) {
            case "gn:backgroundChecked":
                GnDrawable backgroundImage = ResourceManager.getInstance().loadDrawable(new ObrolioApp(packageName), value);
                // Uses the nine-patch form if the resource has one, otherwise the plain drawable.
                // newDrawable from the constant state gives this button its own instance.
                GnButton.this.setbackgroundChecked(backgroundImage.getNinePatchDrawable() == null ? backgroundImage.getDrawable().getConstantState().newDrawable() : backgroundImage.getNinePatchDrawable().getConstantState().newDrawable());
                ret = true;
                break;

            case "gn:backgroundUnchecked":
                backgroundImage = ResourceManager.getInstance().loadDrawable(new ObrolioApp(packageName), value);
                GnButton.this.setbackgroundUnchecked(backgroundImage.getNinePatchDrawable() == null ? backgroundImage.getDrawable().getConstantState().newDrawable() : backgroundImage.getNinePatchDrawable().getConstantState().newDrawable());
                ret = true;
                break;

        }
        // Attributes other than the two backgrounds are not handled and return false.
        return ret;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void disableWidget() {
        // Only a StateListDrawable background is acted on. With any other background, nothing here
        // runs, including the ViewUtils disable call.
        if (getBackground() instanceof StateListDrawable) {
            stateListDrawable = (StateListDrawable) getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                selectedDrawableStateIndex = stateListDrawable.findStateDrawableIndex(new int[]
                        {android.R.attr.state_enabled});
            }
            ViewUtils.Companion.disableWidget(this);
            // After ViewUtils disables the view, entry 0 of the state list is forced as the shown
            // drawable.
            stateListDrawable.selectDrawable(0);

        }
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
        // With -1 (no index found), only the ViewUtils enable runs. Otherwise, if the background
        // was removed meanwhile, the saved StateListDrawable is set back before the entry is
        // selected.
        if (selectedDrawableStateIndex != -1) {
            if (getBackground() != null) {
                ((StateListDrawable) getBackground()).selectDrawable(selectedDrawableStateIndex);
            } else {
                setBackground(stateListDrawable);
                ((StateListDrawable) getBackground()).selectDrawable(selectedDrawableStateIndex);
            }
        }
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public boolean setData(GnValue newData) {
        return false;

    }

    @Override
    public GnValue getData() {
        return null;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setupWidget() {
        // A null transformation method shows the text exactly as set, without any caps
        // transformation.
        setTransformationMethod(null);
    }

    @Override
    public void onSetTagComplete(Object tag) {
        // Undoes padding changes made while the tag was applied. setBackground adopts a drawable's
        // own padding, and nine-patch backgrounds carry one.
        restorePaddings();
    }

    public void setState(boolean state) {
        this.state = state;
        applyStateBackground();
    }

    public void setbackgroundChecked(Drawable _backgroundChecked) {
        // Null is ignored, so an earlier drawable is kept.
        if (_backgroundChecked != null)
            this.backgroundChecked = _backgroundChecked;
    }

    public void setbackgroundUnchecked(Drawable _backgroundUnchecked) {
        if (_backgroundUnchecked != null)
            this.backgroundUnchecked = _backgroundUnchecked;
    }

    public boolean getState() {
        return state;
    }

    public void onLanguageChange() {
        // The tag must be a HashMap. Its android:text entry is a translation key whose translated
        // text is rendered as HTML. Without that key, the text is left unchanged.
        String keyText = (String) ((HashMap)getTag()).get("android:text");
        if (keyText != null) {
            setText(Html.fromHtml(ResourceManager.getInstance().translate(keyText)));
        }
    }

    /**
     * Has the same effect as setState.
     */
    public void setButtonState(boolean state) {
        this.state = state;
        applyStateBackground();
    }

    private void applyStateBackground() {
        // If the drawable for the current state is null, for example state true with no checked
        // background, the current background is kept.
        Drawable background = state ? backgroundChecked : backgroundUnchecked;
        if (background != null) {
            setBackground(background);
        }
    }

    private void savePaddings(){
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
    }
    private void restorePaddings(){
        setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
    }
}
