package com.obrolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.widgets.GnEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.diagnostics.PrefsHelper;
import stubs.replication.ReplicationServer;
import stubs.server.SsoApiServer;

/**
 * The README's start command, an example and not a test (it asserts nothing). Each run starts the
 * stand-in SSO/API and replication servers on this machine, points the app at them and starts the
 * app from its launcher activity as a device would. {@link #start} prints the first screen's view
 * tree and saves a screenshot as target/start-screen.png; {@link #login} goes on as a user would:
 * a login, the app manager, the app's install and its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private ReplicationServer replication;
    private SsoApiServer server;

    @Before
    public void startStandIns() throws Exception {
        File work = new File("target/stand-ins");
        replication = new ReplicationServer(new File(work, "replication"));
        int replicationPort = replication.start(Integer.getInteger("replication.port", 4984));
        server = new SsoApiServer(new File("stubs/server/data.json"), new File("stubs/apps"), work, replication, replicationPort);
        server.publishApps();
        int port = server.start(Integer.getInteger("api.port", 443), new File("stubs/server/keystore.p12"), "changeit");
        PrefsHelper.putDefaultString("PREF_KEY_SERIAL_SERVICE", "https://localhost:" + port + "/");
        PrefsHelper.putDefaultString("PREF_KEY_NOMINATIM", "https://localhost:" + port + "/");
    }

    @After
    public void stopStandIns() {
        server.stop();
        replication.stop();
    }

    /** Drawn by Robolectric's native graphics, so that the screenshot shows the screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        LayoutActivity activity = AppRun.start();
        AppRun.idle(1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println(AppRun.viewTree(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    @Test
    public void login() throws Exception {
        LayoutActivity activity = AppRun.start();
        ShadowLog.stream = System.out;
        // The device reports its network: the app fetches its serial from the serial service.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 6; i++) AppRun.idle(500);
        ((GnEditText) activity.findViewById(R.id.etUserName)).getEditText().setText("demo@localhost");
        ((GnEditText) activity.findViewById(R.id.etPassword)).getEditText().setText("demo");
        activity.findViewById(R.id.bLogin).performClick();
        for (int i = 0; i < 30; i++) AppRun.idle(500);
        System.out.println(AppRun.viewTree(activity.getWindow().getDecorView()));
        // The app manager's first row: install the app, then open it.
        AppRun.serviceRunning(ObrolioService.class);
        ViewGroup row = (ViewGroup) AppRun.find(activity.getWindow().getDecorView(), ListView.class).getChildAt(0);
        AppRun.find(row, ImageView.class).performClick();
        for (int i = 0; i < 30; i++) AppRun.idle(500);
        System.out.println(AppRun.viewTree(activity.getWindow().getDecorView()));
        row = (ViewGroup) AppRun.find(activity.getWindow().getDecorView(), ListView.class).getChildAt(0);
        row.performClick();
        LayoutActivity app = AppRun.restart();
        for (int i = 0; i < 10; i++) AppRun.idle(500);
        System.out.println(AppRun.viewTree(app.getWindow().getDecorView()));
    }
}
