package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import androidx.startup.InitializationProvider;
import app.actions.SsoClient;

/**
 * The password reset against the stand-in SSO server: a reset request mails a link with a ticket;
 * the link opens LayoutActivity with the reset overlay, whose new password the server then accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetJobTest {

    /**
     * Gives each run a fresh root directory for AppRun.standIns, removed after the test.
     */
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void theMailedLinkOpensTheResetOverlayWhichSetsTheNewPassword() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            // A result code of "0" is treated as success here and for the final login.
            assertEquals("0", SsoClient.resetPassword(new SsoUser(), new LoginData("demo@localhost", null, null)).getCode());
            File mail = new File(work.getRoot(), "mail").listFiles()[0];
            String body = (String) new ObjectMapper().readValue(mail, Map.class).get("body");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(body.substring(body.indexOf("https://"))));

            Robolectric.setupContentProvider(InitializationProvider.class, "com.obrolio.androidx-startup");
            LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, link).setup().get();
            GnResetPassword overlay = null;
            // Polls at most 50 times with 100 ms idles (about five seconds), since the overlay
            // shows only after the activity has handled the link.
            for (int i = 0; i < 50 && overlay == null; i++) {
                AppRun.idle(100);
                overlay = AppRun.find(activity.getWindow().getDecorView(), GnResetPassword.class);
            }
            // On failure the message is a dump of the view tree, showing what was on screen
            // instead of the overlay.
            assertNotNull(AppRun.viewTree(activity.getWindow().getDecorView()), overlay);

            ((EditText) overlay.getChildAt(0)).setText("new-secret");
            ((EditText) overlay.getChildAt(1)).setText("other");
            AppRun.find(overlay, Button.class).performClick();
            AppRun.idle(500);
            // The overlay still having a parent shows that the mismatch kept the form open.
            assertNotNull("differing passwords are not sent", overlay.getParent());

            ((EditText) overlay.getChildAt(1)).setText("new-secret");
            AppRun.find(overlay, Button.class).performClick();
            // Waits in the same bounded way for the overlay to be detached, which marks the reset
            // as done.
            for (int i = 0; i < 50 && overlay.getParent() != null; i++) {
                AppRun.idle(100);
            }
            assertNull(overlay.getParent());
            assertEquals("0", SsoClient.login(new SsoUser(), new LoginData("demo@localhost", "new-secret", null)).getCode());
        }
    }
}
