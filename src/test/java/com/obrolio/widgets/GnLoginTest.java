package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrolio.AppRun;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.receivers.BroadcastsIntentHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.action.ActionHandler;
import app.diagnostics.PrefsHelper;
import app.security.StringCipher;

/** The login form on the launcher's first screen. */
@RunWith(RobolectricTestRunner.class)
public class GnLoginTest {

    /** With auto-login on, the form shows the stored password, which the settings keep encrypted; one an earlier version kept in plain text still shows. */
    @Test
    public void autoLoginShowsTheStoredPassword() throws Exception {
        PrefsHelper.putDefaultBoolean("PREF_KEY_AUTO_LOGIN", true);
        PrefsHelper.putDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", StringCipher.INSTANCE.encrypt("demo"));
        LayoutActivity activity = AppRun.start();
        assertEquals("demo", ((GnEditText) activity.findViewById(R.id.etPassword)).getEditText().getText().toString());

        PrefsHelper.putDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "plain");
        activity = AppRun.start();
        assertEquals("plain", ((GnEditText) activity.findViewById(R.id.etPassword)).getEditText().getText().toString());
    }

    /** A back step removes the screen's widgets: the login form stops listening for broadcasts. */
    @Test
    public void aRemovedFormStopsListening() throws Exception {
        LayoutActivity activity = AppRun.start();
        GnLogin login = AppRun.find(activity.getWindow().getDecorView(), GnLogin.class);
        List<?> listeners = ReflectionHelpers.getField(BroadcastsIntentHandler.getInstance(), "listeners");
        assertTrue(listeners.contains(login));

        ActionHandler.getInstance().removeAllWidgets(activity);
        assertFalse(listeners.contains(login));
    }
}
