package com.obrolio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrolio.activities.LayoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.diagnostics.PrefsHelper;
import stubs.replication.ReplicationServer;
import stubs.server.SsoApiServer;

/**
 * The README's start command, an example and not a test (it asserts nothing): it starts the
 * stand-in SSO/API and replication servers on this machine, points the app at them, starts the app
 * from its launcher activity as a device would, prints the first screen's view tree and saves a
 * screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File work = new File("target/stand-ins");
        ReplicationServer replication = new ReplicationServer(new File(work, "replication"));
        int replicationPort = replication.start(Integer.getInteger("replication.port", 4984));
        SsoApiServer server = new SsoApiServer(new File("stubs/server/data.json"), new File("stubs/apps"), work, replication, replicationPort);
        server.publishApps();
        int port = server.start(Integer.getInteger("api.port", 443), new File("stubs/server/keystore.p12"), "changeit");
        PrefsHelper.putDefaultString("PREF_KEY_SERIAL_SERVICE", "https://localhost:" + port + "/");
        PrefsHelper.putDefaultString("PREF_KEY_NOMINATIM", "https://localhost:" + port + "/");
        try {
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
            if (Boolean.getBoolean("start.login")) {
                org.robolectric.shadows.ShadowLog.stream = System.out;
                activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                for (int i = 0; i < 6; i++) AppRun.idle(500);
                com.obrolio.widgets.GnLogin login = (com.obrolio.widgets.GnLogin) activity.findViewById(R.id.bLogin).getParent().getParent();
                ((com.obrolio.widgets.GnEditText) activity.findViewById(R.id.etUserName)).getEditText().setText("demo@localhost");
                ((com.obrolio.widgets.GnEditText) activity.findViewById(R.id.etPassword)).getEditText().setText("demo");
                activity.findViewById(R.id.bLogin).performClick();
                for (int i = 0; i < 30; i++) AppRun.idle(500);
                System.out.println(AppRun.viewTree(activity.getWindow().getDecorView()));
                // The app manager's first row: install the app, then open it.
                AppRun.serviceRunning(com.obrolio.services.android.ObrolioService.class);
                android.view.ViewGroup row = (android.view.ViewGroup) AppRun.find(activity.getWindow().getDecorView(), android.widget.ListView.class).getChildAt(0);
                AppRun.find(row, android.widget.ImageView.class).performClick();
                for (int i = 0; i < 30; i++) AppRun.idle(500);
                System.out.println(AppRun.viewTree(activity.getWindow().getDecorView()));
                row = (android.view.ViewGroup) AppRun.find(activity.getWindow().getDecorView(), android.widget.ListView.class).getChildAt(0);
                row.performClick();
                LayoutActivity app = AppRun.restart();
                for (int i = 0; i < 10; i++) AppRun.idle(500);
                System.out.println(AppRun.viewTree(app.getWindow().getDecorView()));
            }
        } finally {
            server.stop();
            replication.stop();
        }
    }
}
