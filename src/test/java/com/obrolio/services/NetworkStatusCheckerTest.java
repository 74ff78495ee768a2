package com.obrolio.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import backup.StatusUpdate;
import data.NetworkEventStore;
import data.PendingNetworkEvent;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusCheckerTest {

    /** A check keeps its report as an event of the networkStatus table, which the history sync reads. */
    @Test
    public void checkStoresItsReportAsANetworkEvent() {
        NetworkStatusChecker.requestCheck(StatusUpdate.Trigger.TIME);

        Set<PendingNetworkEvent> events = NetworkEventStore.getAll();
        assertEquals(1, events.size());
        PendingNetworkEvent event = events.iterator().next();
        assertEquals(StatusUpdate.Trigger.TIME, event.getEvent());
        // no ping answers on this machine, so the server counts as unreachable
        assertEquals(StatusUpdate.ConnectionState.DISCONNECTED, event.getStatus());
    }
}
