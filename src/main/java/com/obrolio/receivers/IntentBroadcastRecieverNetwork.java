/*
 * Reports network state to a supplied callback on each broadcast that carries extras. It passes a
 * Bundle whose single key, KEY_NETWORK_ON or KEY_NETWORK_OFF, names the state. Broadcasts without
 * extras are ignored.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.diagnostics.NetworkUtils;
import logging.Logger;
import callbacks.AsyncResponse;

public class IntentBroadcastRecieverNetwork extends BroadcastReceiver {

private static String TAG = IntentBroadcastRecieverNetwork.class.getName();
	
	public static String KEY_NETWORK_ON = "KEY_NETWORK_ON";
	public static String KEY_NETWORK_OFF = "KEY_NETWORK_OFF";
	
	private AsyncResponse implementingClass;
	public IntentBroadcastRecieverNetwork(AsyncResponse implementingClass) {
		this.implementingClass = implementingClass;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle extras = intent.getExtras(); 
		
		if (extras != null) {
			if(NetworkUtils.isNetworkConnected()) {
				Bundle result = new Bundle();
				// Both keys map to null, so the callback must test which key is present, not read
				// its value.
				result.putString(KEY_NETWORK_ON, null);
				implementingClass.processFinish(result);
				Logger.log(Logger.LogCategory.OTHER, TAG, "Network connected");
			} else {
				
				Bundle result = new Bundle();
				result.putString(KEY_NETWORK_OFF, null);
				implementingClass.processFinish(result);
				Logger.log(Logger.LogCategory.OTHER, TAG, "There's no network connectivity");
			}
		}
	}
	
}
