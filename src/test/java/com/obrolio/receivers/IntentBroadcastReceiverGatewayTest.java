/*
 * Checks the broadcast gateway in two ways. An explicit broadcast to its class must reach
 * listeners of the BroadcastsIntentHandler singleton. On Android versions below 13 its dynamic
 * registration must require the app's own permission. The main looper is idled so the broadcast is
 * delivered before the assertion.
 */
package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
        // The same listener is added twice, yet one delivery is expected, so a repeated add must
        // not register it again.
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(listener);
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(listener);

        // The intent names the gateway class, so it goes only to that receiver, not to every
        // receiver that matches the action.
        context.sendBroadcast(new Intent(context, IntentBroadcastReceiverGateway.class)
                .setAction(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_IDLE));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_IDLE), heard);
    }

    /** Below Android 13 the gateway takes only broadcasts sent with the app's own permission. */
    @Test
    public void belowAndroid13TheGatewayNeedsTheAppsOwnPermission() {
        Context context = RuntimeEnvironment.getApplication();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to S_V2, the last level below 13, only while registering. The finally
        // block restores it, so a throwing registration cannot leave later tests on the wrong
        // version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        IntentBroadcastReceiverGateway receiver = new IntentBroadcastReceiverGateway();
        try {
            receiver.registerReciever(context);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Among all receivers registered on the application, picks the wrapper holding this exact
        // instance and reads the permission it was registered with.
        ShadowApplication.Wrapper gateway = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).findFirst().get();
        assertEquals("com.obrolio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", gateway.broadcastPermission);
    }
}
