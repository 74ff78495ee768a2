package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentBroadcastReceiverGatewayTest {

    /**
     * An app broadcast, sent to the gateway as the app sends it (explicitly, so on a device only the
     * manifest's receiver gets it), reaches a listener once.
     */
    @Test
    public void aBroadcastToTheGatewayReachesEachListenerOnce() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        BroadcastedIntentEventListener listener = intent -> heard.add(intent.getAction());
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(listener);
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(listener);

        context.sendBroadcast(new Intent(context, IntentBroadcastReceiverGateway.class)
                .setAction(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_IDLE));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_IDLE), heard);
    }
}
