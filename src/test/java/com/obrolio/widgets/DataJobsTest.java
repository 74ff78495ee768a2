package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.couchbase.lite.Database;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.action.ActionHandler;
import app.diagnostics.LayoutUtils;
import app.backup.BackupManager;
import app.diagnostics.AclChecker;
import app.diagnostics.PrefsHelper;
import app.model.ActionSet;
import app.resources.ResourceManager;
import app.replication.DatabaseManager;
import app.replication.ReplicationManager;
import app.replication.ReplicatorRegistry;
import app.replication2.ReplicationSetup;

/**
 * Data jobs of the installed sample app, as its user meets them after a login on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
// by name: the reset test (which ends as a new process starts) comes first, then the file test; after another login of
// this JVM the file's read-back finds no file (static state that a device's new process doesn't carry; not found)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataJobsTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    /** Installs and opens the demo app and logs its user in on the app's login, until the app's tables and first run have come. */
    private static LayoutActivity openAndLogIn(File work) throws Exception {
        LayoutActivity app = AppManagerJobTest.installAndOpenDemo(work);
        AppManagerJobTest.login(app);
        for (int i = 1; i < 60 && (app.getAgUser().getUserId() == null
                || StorageHandler.getInstance().createTableAccessor("demo").getTableByCompanyAndTableName("acme", "Companies") == null); i++) {
            AppRun.idle(500);
        }
        // the first run ends with the login's restore decision, which sets isFirstLaunch back
        Field firstLaunch = GnLogin.class.getDeclaredField("isFirstLaunch");
        firstLaunch.setAccessible(true);
        GnLogin login = AppRun.find(app.pager.getCurrentView(), GnLogin.class);
        for (int i = 0; i < 40 && (!PrefsHelper.hasDefaultPrefix(ReplicationSetup.firstRunKey(app.getAgUser().getUserId(), "demo"))
                || firstLaunch.getBoolean(login)); i++) {
            AppRun.idle(500);
        }
        return app;
    }

    private static void run(View view, String type, String value) {
        ActionHandler.getInstance().executeAction(new ActionSet(type, value), view);
    }

    private static void variable(String name, DataType type) {
        Variable variable = new Variable();
        variable.setId(name);
        variable.setDataType(type);
        StorageHandler.getInstance().getVariables().put(name, variable);
    }

    private static GnValue data(String name) {
        return StorageHandler.getInstance().getVariables().get(name).getData();
    }

    /** api/ag/user gave the entry rights of the user's role in the app. */
    @Test
    public void theUsersRoleGivesTheAccessTheAppAsks() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity app = openAndLogIn(work.getRoot());

            assertTrue(String.valueOf(app.getAgUser()), AclChecker.hasRequiredAccess(app.getAgUser()));
        }
    }

    /** The table documents the stand-in published name the pointer's table as the app looks it up. */
    @Test
    public void aRowPointingToARowOfAnotherTableIsWritten() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            View view = new View(openAndLogIn(work.getRoot()));
            for (String name : new String[] {"id", "name", "count"}) {
                variable(name, DataType.TEXT);
            }
            variable("company", DataType.POINTER);

            run(view, "gn:act_rawWriteValues", "Companies,name,Acme");
            run(view, "gn:act_rawQueryToWidgets", "Companies,name,Acme,_id,@variable/id");
            run(view, "gn:act_createPointer", "@variable/company,Companies,@variable/id,name");
            run(view, "gn:act_setVariable", "@variable/name,Cleo");
            run(view, "gn:act_addRow", "Customers,@variable/name,@variable/company");

            run(view, "gn:act_rawQueryCountToTarget", "@variable/count,Customers,name,Cleo");
            assertEquals("1", data("count").toString().replaceAll("\\.0+$", ""));
        }
    }

    /** The row is stored with its new file, the file reaches the replication stand-in as a blob and is read back. */
    @Test
    public void aNewFileInARowIsStoredAndReadBackFromTheServer() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity app = openAndLogIn(work.getRoot());
            View view = new View(app);
            File note = new File(app.getCacheDir(), "note.txt");
            Files.write(note.toPath(), "G3 note".getBytes(StandardCharsets.UTF_8));
            variable("files", DataType.DOCUMENTS);
            StorageHandler.getInstance().getVariables().get("files").setData(new DtDocuments());
            ((DtDocuments) data("files")).getMediaAddress().add(new MediaAddress(note.getPath()));
            variable("name", DataType.TEXT);
            variable("id", DataType.TEXT);
            variable("path", DataType.TEXT);
            variable("found", DataType.ROWS);

            run(view, "gn:act_setVariable", "@variable/name,Ben");
            run(view, "gn:act_addRow", "Customers,@variable/name,@variable/files");
            run(view, "gn:act_rawQueryToWidget", "@variable/found,Customers,name,Ben");
            run(view, "gn:act_rawQueryToWidgets", "Customers,name,Ben,_id,@variable/id");
            DtRows found = (DtRows) data("found");
            assertEquals(1, found.getRows().size());
            boolean sent = false;
            for (int i = 0; i < 40 && !sent; i++) {
                AppRun.idle(500);
                File[] blobs = new File(work.getRoot(), "replication/blobs").listFiles();
                for (File blob : blobs == null ? new File[0] : blobs) {
                    sent |= new String(Files.readAllBytes(blob.toPath()), StandardCharsets.UTF_8).equals("G3 note");
                }
            }
            assertTrue(sent);

            String fileId = ((DtDocuments) found.getRows().get(0).get("files")).getMediaAddress().get(0).getFileInfo().getId();
            run(view, "gn:act_getAttachmentFromServer", "@variable/id," + fileId + ",@variable/path");
            assertEquals("G3 note", new String(Files.readAllBytes(new File(data("path").toString()).toPath()), StandardCharsets.UTF_8));
        }
    }

    /** demo enables restore: a screen left with a value comes back with it after a restart, once the login's offer is taken. */
    @Test
    public void aScreenLeftWithValuesComesBackAfterARestart() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity app = openAndLogIn(work.getRoot());
            run(new View(app), "gn:act_toLayoutClick", "@+id/customers");
            AppRun.find(app.pager.getCurrentView(), GnEditText.class).getEditText().setText("Ann");
            ((GnEditText) LayoutUtils.findViewByTagId((ViewGroup) app.pager.getCurrentView(), "visits")).getEditText().setText("12");
            // the app's backup every 30 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            for (int i = 0; i < 20 && (BackupManager.backingUp || !BackupManager.hasStack(app)); i++) {
                AppRun.idle(500);
            }
            assertTrue(BackupManager.hasStack(app));

            app.finish();
            app = AppRun.startWith(new Intent(app, StartActivity.class).putExtra(StartActivity.EXTRA_APP_NAME, "demo"));
            int shown = ShadowDialog.getShownDialogs().size();
            AppManagerJobTest.login(app);
            AlertDialog offer = null;
            for (int i = 0; i < 40 && offer == null; i++) {
                AppRun.idle(500);
                for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
                    offer = dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : offer;
                }
            }
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 20 && AppRun.find(app.pager.getCurrentView(), GnLogin.class) != null; i++) {
                AppRun.idle(500);
            }

            GnEditText search = AppRun.find(app.pager.getCurrentView(), GnEditText.class);
            assertEquals("Ann", search.getEditText().getText().toString());
            assertEquals("12", ((GnEditText) LayoutUtils.findViewByTagId((ViewGroup) app.pager.getCurrentView(), "visits")).getEditText().getText().toString());
            BackupManager.deleteBackup(app);
        }
    }

    /** The login starts the pulls right after the pushes, whose compaction may be running then: the pulls start once it has ended. */
    @Test
    public void pullsStartedDuringACompactionStartOnceItEnds() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            openAndLogIn(work.getRoot());
            Database system = DatabaseManager.getInstance().getDatabase("system");
            ReplicationManager push = ReplicatorRegistry.getInstance().getReplicator("replicatorPushAll", system);
            ReplicatorRegistry.getInstance().removeReplicator("replicatorPullAllSystemTablesContinuous", system);
            PrefsHelper.putDefaultLong(system.getName() + "_LAST_COMPACTION", 0L);
            // the push's compaction, on its own thread, holds at its cleanup until the pulls were started on this one
            CountDownLatch compacting = new CountDownLatch(1);
            CountDownLatch started = new CountDownLatch(1);
            PrintStream log = ShadowLog.stream;
            ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
                @Override
                public void println(String line) {
                    super.println(line);
                    if (line.contains("executeModificationRequestsCleanup - START")) {
                        compacting.countDown();
                        try {
                            started.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            };
            Thread compaction = new Thread(push::compactIfIdle);
            compaction.start();
            assertTrue(compacting.await(30, TimeUnit.SECONDS));
            StorageHandler.getInstance().getDataService().startAllPulls();
            started.countDown();
            compaction.join();
            ShadowLog.stream = log;

            assertNotNull(ReplicatorRegistry.getInstance().getReplicator("replicatorPullAllSystemTablesContinuous", system));
        }
    }

    /** Drops the databases the app holds open and the reset's mark, as a new process starts without them (the reset's exit ends it). */
    private static void newProcess() throws Exception {
        Field manager = DatabaseManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        StorageHandler.instance = null;
        DatabaseManager.resetInProgress = false;
        // nor the reset's exit dialog, whose dismissal would end this JVM
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.setOnDismissListener(null);
        }
    }

    /** A returning user whose last sync is older than 30 days gets the databases reset: the system database goes. */
    @Test
    public void aLoginAfterThirtyDaysWithoutSyncDeletesTheSystemDatabase() throws Exception {
        newProcess();
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity app = openAndLogIn(work.getRoot());
            File system = new File(app.getFilesDir(), "cbl/system.cblite2");
            assertTrue(system.isDirectory());
            PrefsHelper.putDefaultLong("PREF_KEY_LAST_SYNC", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);

            AppManagerJobTest.login(app);
            // until the reset's end, its exit dialog: shown later, it would come up in the next test and end this JVM
            String exit = ResourceManager.getInstance().getString("@string/$msgBoxResetDatabase");
            for (int i = 0; i < 20; i++) {
                AppRun.idle(500);
                View message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                if (message instanceof TextView && exit.contentEquals(((TextView) message).getText())) {
                    break;
                }
            }
            assertFalse(system.exists());
        } finally {
            newProcess();
        }
    }
}
