package com.talrovik.ag.storage.api.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.serialization.ColumnObjectMapper;

import org.junit.Test;

public class AgUserAndroidTest {

    private static final String SERVER_JSON = "{\"_id\":\"user42\",\"$type\":\"user\",\"userId\":\"42\",\"company\":\"c\",\"userName\":\"u\","
            + "\"entryAcls\":[{\"tableId\":\"t1\",\"appId\":\"demo\",\"actions\":[\"READ\"],\"deniedEntryIds\":[]}],"
            + "\"applications\":[{\"name\":\"demo\",\"version\":\"1.1\",\"filename\":\"demo.zip\",\"isApk\":false,\"minLauncherVersion\":\"30\",\"size\":1024}],"
            + "\"replicationDetails\":{\"url\":\"http://localhost:4984/db\",\"replicationCookies\":{\"SyncGatewaySession\":\"abc\"}}}";

    @Test
    public void serverAnswerGivesApplicationsAndReplicationDetails() throws Exception {
        AgUserAndroid user = new ColumnObjectMapper().readValue(SERVER_JSON, AgUserAndroid.class);

        assertEquals("42", user.getUserId());
        assertEquals("user42", user.getId());
        AgAppAndroid app = user.getApplications().get(0);
        assertEquals("demo", app.getName());
        assertEquals("1.1", app.getVersion());
        assertEquals("demo.zip", app.getFilename());
        assertEquals("30", app.getMinLauncherVersion());
        assertFalse(app.isApk());
        assertEquals("demo", app.getDisplayNameByLocale("en"));
        assertEquals("http://localhost:4984/db", user.getReplicationDetails().getUrl());
        assertEquals("abc", user.getReplicationDetails().getReplicationCookies().get("SyncGatewaySession"));
        assertEquals("t1", user.getEntryAclByTableId("t1").getTableId());
    }
}
