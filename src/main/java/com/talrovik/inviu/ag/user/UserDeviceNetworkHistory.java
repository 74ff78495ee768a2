package com.talrovik.inviu.ag.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device's network events since the last report, with the apps installed on it (app id to
 * version), as the launcher posts them to the server.
 */
public class UserDeviceNetworkHistory {

    private List<NetworkEvent> events = new ArrayList<>();
    private Map<String, String> installedApps = new HashMap<>();

    public void add(final NetworkEvent event) {
        events.add(event);
    }

    public List<NetworkEvent> getEvents() {
        return events;
    }

    public Map<String, String> getInstalledApps() {
        return installedApps;
    }

    public void setEvents(final List<NetworkEvent> events) {
        this.events = events;
    }

    public void setInstalledApps(final Map<String, String> installedApps) {
        this.installedApps = installedApps;
    }
}
