/*
 * Registers one receiver at runtime for the app's own replication, database, install, launcher and
 * account broadcasts plus the system connectivity change, and forwards every received intent to
 * BroadcastsIntentHandler. Connectivity broadcasts are first rewritten to KEY_NETWORK_ON or
 * KEY_NETWORK_OFF from the current network state, so the handler sees only those actions for
 * network changes. registerReciever must run before unregisterReceiver, which uses the context
 * saved there and does nothing while the flag is false.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import app.diagnostics.AppShortcuts;
import app.diagnostics.NetworkUtils;

public class IntentBroadcastReceiverGateway extends BroadcastReceiver {
	
	
	private static final String TAG = IntentBroadcastReceiverGateway.class.getName();
	
	public static final String KEY_NETWORK_ON = "com.obrolio.KEY_NETWORK_ON";
	public static final String KEY_NETWORK_OFF = "com.obrolio.KEY_NETWORK_OFF";
	public static final String INTENT_CONFIGURATION_REPLICATED = "com.obrolio.CONFIGURATION_REPLICATED";
	public static final String INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP = "INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP";
	public static final String INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME = "INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME";
	public static final String INTENT_FIRST_REPLICATION = "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE";
	public static final String INTENT_FIRST_REPLICATION_FAILED = "com.obrolio.FIRST_RUN_REPLICATION_FAILED";
	public static final String INTENT_PROGRESS_REPLICATION = "com.obrolio.FIRST_RUN_PROGRESS_CHANGED";
	public static final String INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED = "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED";
	public static final String INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL = "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL";
	public static final String INTENT_DB_HOUSEKEEPING_START = "com.obrolio.DB_HOUSEKEEPING_START";
	public static final String INTENT_DB_HOUSEKEEPING_STOP = "com.obrolio.DB_HOUSEKEEPING_STOP";
	public static final String INTENT_DB_RESET_FINISHED = "com.obrolio.DB_RESET_FINISHED";
	public static final String INTENT_DB_REINDEXING_START = "com.obrolio.DB_REINDEXING_START";
	public static final String INTENT_DB_REINDEXING_PROGRESS = "com.obrolio.DB_REINDEXING_PROGRESS";
	public static final String INTENT_DB_REINDEXING_IDLE = "com.obrolio.DB_REINDEXING_IDLE";
	public static final String INTENT_APPLICATION_INSTALLED = "com.obrolio.APPLICATION_INSTALLED";
	public static final String INTENT_APPLICATION_UNINSTALLED = "com.obrolio.APPLICATION_UNINSTALLED";
	public static final String INTENT_DB_UNAUTHORIZED = "com.obrolio.DB_UNAUTHORIZED";
	public static final String INTENT_LAUNCHER_DISABLED = "com.obrolio.LAUNCHER_DISABLED";
	public static final String INTENT_OBROLIO_DISABLED = "com.obrolio.OBROLIO_DISABLED";
	public static final String INTENT_ACCOUNT_DISABLED = "com.obrolio.ACCOUNT_DISABLED"; 
	public static final String REMOVE_OBROLIO_APP_LAUNCHER = "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER";
	
	/**
	 * Set in the finally block of registerReciever, so it becomes true after any call, including
	 * one whose registration threw.
	 */
	boolean isReceiverRegistered;
	
	private Context context;
	
	public boolean isReceiverRegistered() {
		return isReceiverRegistered;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The received intent itself is changed before forwarding: for example, a connectivity
		// change while a network is up reaches the handler with action KEY_NETWORK_ON. Other
		// actions pass through unchanged.
		if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (NetworkUtils.isNetworkConnected()) {
				intent.setAction(KEY_NETWORK_ON);
			} else {
				intent.setAction(KEY_NETWORK_OFF);
			}
		}
		
		BroadcastsIntentHandler.getInstance().resolveIntent(intent);
	}
	
	public void registerReciever(Context context) {
		// An action missing from this filter is never delivered to this receiver. KEY_NETWORK_ON
		// and KEY_NETWORK_OFF are not listed and arise only from the rewrite in onReceive.
		IntentFilter i = new IntentFilter();
		
		i.addAction(INTENT_CONFIGURATION_REPLICATED);
		i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		i.addAction(INTENT_FIRST_REPLICATION);
		i.addAction(INTENT_FIRST_REPLICATION_FAILED);
		i.addAction(INTENT_PROGRESS_REPLICATION);
		i.addAction(INTENT_DB_HOUSEKEEPING_START);
		i.addAction(INTENT_DB_HOUSEKEEPING_STOP);
		i.addAction(INTENT_DB_RESET_FINISHED);
		i.addAction(INTENT_DB_REINDEXING_START);
		i.addAction(INTENT_DB_REINDEXING_PROGRESS);
		i.addAction(INTENT_DB_REINDEXING_IDLE);
		i.addAction(INTENT_APPLICATION_INSTALLED);
		i.addAction(INTENT_APPLICATION_UNINSTALLED);
		i.addAction(INTENT_DB_UNAUTHORIZED);
		i.addAction(INTENT_LAUNCHER_DISABLED);
		i.addAction(INTENT_OBROLIO_DISABLED);
		i.addAction(INTENT_ACCOUNT_DISABLED);
		i.addAction(REMOVE_OBROLIO_APP_LAUNCHER);
		
		try {
			// RECEIVER_NOT_EXPORTED blocks these custom actions when sent by other apps; below
			// Android 13 the app's own signature permission does. System broadcasts such as
			// CONNECTIVITY_ACTION still arrive.
			if(AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
	            // Android 13+ requires the export flag
	            context.registerReceiver(this, i, Context.RECEIVER_NOT_EXPORTED);
			} else {
	            // A null scheduler means onReceive is delivered on the main thread.
	            context.registerReceiver(this, i, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
			
			// The context is saved only when registration did not throw; unregisterReceiver
			// depends on it.
			this.context = context;
			Log.e(TAG, "registered receiver");
		} finally {
			isReceiverRegistered = true;
		}
		
	}
	
	public void unregisterReceiver(){
		if (isReceiverRegistered) {
			// The flag keeps this from running twice, since unregistering a receiver that is not
			// registered throws IllegalArgumentException.
			context.unregisterReceiver(this);
			isReceiverRegistered = false;
			Log.e(TAG, "unregistered receiver");
		}
	}

}
