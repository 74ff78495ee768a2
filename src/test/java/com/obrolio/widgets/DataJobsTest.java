package com.obrolio.widgets;

import static org.junit.Assert.assertTrue;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.diagnostics.AclChecker;

/**
 * Data jobs of the installed sample app, as its user meets them after a login on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    /** The user logs in on the opened app's login: api/ag/user gave the entry rights of the user's role there. */
    @Test
    public void theUsersRoleGivesTheAccessTheAppAsks() throws Exception {
        try (AutoCloseable standIns = AppRun.standIns(work.getRoot())) {
            LayoutActivity app = AppManagerJobTest.installAndOpenDemo();
            AppManagerJobTest.login(app);
            AppRun.idle(5000);

            assertTrue(String.valueOf(app.getAgUser()), AclChecker.hasRequiredAccess(app.getAgUser()));
        }
    }
}
