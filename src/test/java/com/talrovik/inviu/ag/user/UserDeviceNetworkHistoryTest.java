package com.talrovik.inviu.ag.user;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Collections;

import org.junit.Test;

public class UserDeviceNetworkHistoryTest {

    @Test
    public void historyIsPostedAsEventsAndInstalledApps() throws Exception {
        UserDeviceNetworkHistory history = new UserDeviceNetworkHistory();
        history.add(new NetworkEvent("WLAN", 1700000000000L, "ssid=office", "connected"));
        history.setInstalledApps(Collections.singletonMap("demo", "1.1"));
        // configured as AgUserClient.retryPostAgUser configures its mapper
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        JsonNode json = mapper.readTree(mapper.writeValueAsBytes(history));

        JsonNode event = json.get("events").get(0);
        assertEquals("WLAN", event.get("eventType").asText());
        assertEquals(1700000000000L, event.get("eventTime").asLong());
        assertEquals("ssid=office", event.get("connectionDetails").asText());
        assertEquals("connected", event.get("connectionStatus").asText());
        assertEquals("1.1", json.get("installedApps").get("demo").asText());
    }
}
