/*
 * Provides a centred button that opens PreferencesActivity showing PreferencesFragment, with the
 * header list hidden and the result requested under code 4. Both constructors call setupWidget,
 * which also adds a 15 dp top margin when kiosk mode is enabled and the inputs-automation
 * preference is true. The margin is applied only if the button already has LinearLayout or
 * RelativeLayout parameters. No layout attributes, data or configuration are handled.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrolio.activities.PreferencesActivity;
import com.obrolio.activities.PreferencesFragment;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.services.KioskService;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

import app.action.ActionHandler;
import app.diagnostics.PrefsHelper;

public class GnPreferencesButton extends CompoundButton implements GnWidgetLifeCycle {

    /**
     * Must be an Activity, because the click handler casts it to start the preferences screen.
     */
    Context context;

    public GnPreferencesButton(Context context) {
        super(context);
        this.context = context;
        setGravity(Gravity.CENTER);
        setupWidget();
    }

    public GnPreferencesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setGravity(Gravity.CENTER);
        setupWidget();
    }

    @Override
    public void setupWidget() {
        // With no transformation method, the label text is shown exactly as set.
        setTransformationMethod(null);

        //Settings in kiosk mode, if Inputs automation is enabled
        if (KioskService.isKioskModeEnabled(context) && PrefsHelper.getDefaultBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE)) {
            // When no layout parameters have been set yet, neither branch matches and no margin is
            // added.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                // Converts 15 dp to pixels using the display density; for example, a density of
                // 2.0 gives 30, and the int cast truncates any fraction.
                params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                setLayoutParams(params);
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                setLayoutParams(params);
            }
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // FLAG_ACTIVITY_SINGLE_TOP reuses an existing PreferencesActivity at the top
                    // of the task instead of stacking another one.
                    Intent intent = new Intent((Activity) context, PreferencesActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Fragment to show
                    intent.putExtra(
                            PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                            PreferencesFragment.class.getName());
                    // Do not show the header list
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    ((Activity) context).startActivityForResult(intent, 4);
                } catch (NoClassDefFoundError e) {
                    // A NoClassDefFoundError while building or starting the intent only prints a
                    // stack trace, and the click does nothing further.
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler _glEvHandler) {

    }

    @Override
    public boolean invokeObrolioMethod(String tagName, View widget, String propertyName, String propertyValue, LayoutXmlInflater parser) {
        // No custom attributes are consumed here, so all of them are left to the caller.
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View widget) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

}
