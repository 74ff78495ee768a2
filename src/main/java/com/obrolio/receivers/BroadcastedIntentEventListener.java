package com.obrolio.receivers;

import android.content.Intent;

/**
 * Told of each broadcast that reaches IntentBroadcastReceiverGateway, once registered with
 * BroadcastsIntentHandler.
 */
public interface BroadcastedIntentEventListener {

    void newBroadcastIntentArrived(Intent intent);

}
