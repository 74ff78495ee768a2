package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.services.android.ObrolioService;

import app.action.ActionHandler;
import app.backup.BackupManager;
import app.model.ActionSet;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's central job against the stand-in servers on this machine: the login leads to the
 * app manager, which lists the user's app; installing it replicates and deploys its configuration
 * set, and opening it shows its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerJobTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void loginListsTheUsersAppWhichInstallsAndOpensOnItsFirstScreen() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity app = installAndOpenDemo(work.getRoot());

            assertEquals("demo", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            String screen = AppRun.viewTree(app.getWindow().getDecorView());
            assertTrue(screen, screen.contains("TextView \"Demo\""));
            // the opened app's own settings hold: demo enables screen-state restore, the launcher's don't
            assertTrue(BackupManager.isRestoreEnabled());
        }
    }

    /** The app manager's refresh follows a second user (other@localhost, app notes) logged in after demo's. */
    @Test
    public void secondUsersLoginAfterGoToLoginScreenListsTheSecondUsersApps() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity activity = AppRun.start();
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppRun.idle(3000);
            login(activity);
            firstRow(activity, "Install");

            ActionHandler.getInstance().executeAction(new ActionSet("gn:act_goToLoginScreen", ""), activity.getWindow().getDecorView());
            ((GnEditText) activity.findViewById(R.id.etUserName)).getEditText().setText("other@localhost");
            ((GnEditText) activity.findViewById(R.id.etPassword)).getEditText().setText("other");
            activity.findViewById(R.id.bLogin).performClick();
            ViewGroup row = firstRow(activity, "Install");
            for (int i = 0; i < 40 && !"notes".equals(((TextView) row.getChildAt(0)).getText().toString()); i++) {
                AppRun.idle(500);
                row = firstRow(activity, "Install");
            }

            // other@localhost's app, not demo's
            assertEquals("other@localhost", activity.getAgUser().getUserName());
            assertEquals("notes", ((TextView) row.getChildAt(0)).getText().toString());
            // a back step removes the screen's widgets: the app manager stops polling and listening for broadcasts
            GnAppManager manager = AppRun.find(activity.getWindow().getDecorView(), GnAppManager.class);
            Handler polling = ReflectionHelpers.getField(manager, "replicationHandler");
            List<?> listeners = ReflectionHelpers.getField(BroadcastsIntentHandler.getInstance(), "listeners");
            assertTrue(polling.hasCallbacks(manager.repRunnable) && listeners.contains(manager));
            ActionHandler.getInstance().removeAllWidgets(activity);
            assertFalse(polling.hasCallbacks(manager.repRunnable));
            assertFalse(listeners.contains(manager));
        }
    }

    /** Logs demo@localhost in on the launcher's first screen, installs the listed app demo and opens it. */
    static LayoutActivity installAndOpenDemo(File work) throws Exception {
        // the history sync is static: one left by an earlier test's activity goes, as that activity's onDestroy would take it
        Field sync = LayoutActivity.class.getDeclaredField("historySubscription");
        sync.setAccessible(true);
        if (sync.get(null) != null) {
            ((Disposable) sync.get(null)).dispose();
            sync.set(null, null);
        }
        LayoutActivity activity = AppRun.start();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(3000);
        login(activity);

        ViewGroup row = firstRow(activity, "Install");
        assertEquals("demo", ((TextView) row.getChildAt(0)).getText().toString());
        // the history sync posts the device's history with its apps, the launcher's own under its name
        String posted = "";
        for (int i = 0; i < 30 && !posted.contains("\"Obrolio Launcher\""); i++) {
            AppRun.idle(500);
            posted = new String(Files.readAllBytes(new File(work, "state.json").toPath()));
        }
        assertTrue(posted, posted.contains("\"Obrolio Launcher\""));

        AppRun.serviceRunning(ObrolioService.class);
        AppRun.find(row, ImageView.class).performClick();
        firstRow(activity, "Uninstall").performClick();
        return AppRun.restart();
    }

    static void login(LayoutActivity activity) {
        ((GnEditText) activity.findViewById(R.id.etUserName)).getEditText().setText("demo@localhost");
        ((GnEditText) activity.findViewById(R.id.etPassword)).getEditText().setText("demo");
        activity.findViewById(R.id.bLogin).performClick();
    }

    /** The app manager's first row once its button shows the given text (waits up to 20 s). */
    static ViewGroup firstRow(LayoutActivity activity, String button) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ListView apps = AppRun.find(activity.getWindow().getDecorView(), ListView.class);
            ViewGroup row = apps == null ? null : (ViewGroup) apps.getChildAt(0);
            if (row != null && AppRun.viewTree(row).contains("\"" + button + "\"")) {
                return row;
            }
            AppRun.idle(500);
        }
        throw new AssertionError(AppRun.viewTree(activity.getWindow().getDecorView()));
    }
}
