/*
 * Turns broadcasts from the storage layer into Bundles and hands each one to every registered
 * AsyncResponse listener through processFinish. onReceive picks a branch by the intent action,
 * fills a fresh Bundle and calls dispatchIntentBroadcastEvent, which walks the list that
 * addIntentBroadcastRecieverListener builds. Until the first listener is added the list is null,
 * and onReceive drops incoming broadcasts.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import callbacks.AsyncResponse;

import java.util.ArrayList;
import java.util.List;

public class IntentBroadcastRecieverStorage extends BroadcastReceiver {

	public static final String TAG =  "com.obrolio.receivers.IntentBroadcastRecieverStorage";
	
	public static String RECIEVER_EVENT_DATABASE       = "com.obrolio.DATABASE_CHANGE";
	
	/**
	 * Each marker constant goes into the Bundle as both key and value, so a listener tells events
	 * apart by checking which key is present.
	 */
	public static String CALLBACK_FIRST_RUN       = "CALLBACK_FIRST_RUN";
	public static String CALLBACK_FIRST_RUN_PROGRESS = "CALLBACK_FIRST_RUN_PROGRESS";
	public static String CALLBACK_DB_HOUSKEEPING_START = "CALLBACK_DB_HOUSKEEPING_START";
	public static String CALLBACK_DB_HOUSKEEPING_STOP = "CALLBACK_DB_HOUSKEEPING_STOP";
	public static String CALLBACK_DB_RESET = "CALLBACK_DB_RESET";
	public static String CALLBACK_DB_REINDEXING_PROGRESS = "CALLBACK_DB_REINDEXING_PROGRESS";
	public static String CALLBACK_DB_REINDEXING_IDLE = "CALLBACK_DB_REINDEXING_IDLE";
	    
	/**
	 * Created lazily on first registration. Null means no listener yet, and onReceive then ignores
	 * the broadcast.
	 */
	private List<AsyncResponse> broadcastReceiverListeners;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (broadcastReceiverListeners!=null) {
			Bundle bundle = new Bundle();
			if (intent.getAction().equals("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE")) {
				bundle.putString(CALLBACK_FIRST_RUN, CALLBACK_FIRST_RUN);
				dispatchIntentBroadcastEvent(bundle);
			} else if (intent.getAction().equals("com.obrolio.FIRST_RUN_PROGRESS_CHANGED")) {
				bundle.putString(CALLBACK_FIRST_RUN_PROGRESS, CALLBACK_FIRST_RUN_PROGRESS);
				// Missing progress extras become 0, so a progress broadcast without extras yields
				// 0 processed of 0 total.
				bundle.putInt("progressProcessed",intent.getIntExtra("progressProcessed",0));
				bundle.putInt("progressTotal",intent.getIntExtra("progressTotal",0));
				dispatchIntentBroadcastEvent(bundle);
			} else if(intent.getAction().equals(IntentBroadcastRecieverStorage.RECIEVER_EVENT_DATABASE)) {
				// Database changes carry no marker key. The Bundle holds only the "document"
				// extra, which is null when the sender set none.
				bundle.putString("document",intent.getStringExtra("document"));
				dispatchIntentBroadcastEvent(bundle);
			} else if(intent.getAction().equals("com.obrolio.DB_HOUSEKEEPING_START")) {
				bundle.putString(CALLBACK_DB_HOUSKEEPING_START, CALLBACK_DB_HOUSKEEPING_START);
				dispatchIntentBroadcastEvent(bundle);
			} else if(intent.getAction().equals("com.obrolio.DB_HOUSEKEEPING_STOP")) {
				bundle.putString(CALLBACK_DB_HOUSKEEPING_STOP, CALLBACK_DB_HOUSKEEPING_STOP);
				dispatchIntentBroadcastEvent(bundle);
			} else if(intent.getAction().equals("com.obrolio.DB_RESET_FINISHED")) {
				bundle.putString(CALLBACK_DB_RESET, CALLBACK_DB_RESET);
				dispatchIntentBroadcastEvent(bundle);
			} else if(intent.getAction().equals("com.obrolio.DB_REINDEXING_PROGRESS")) {
				bundle.putString(CALLBACK_DB_REINDEXING_PROGRESS, CALLBACK_DB_REINDEXING_PROGRESS);
				dispatchIntentBroadcastEvent(bundle);
			} else if(intent.getAction().equals("com.obrolio.DB_REINDEXING_IDLE")) {
				bundle.putString(CALLBACK_DB_REINDEXING_IDLE, CALLBACK_DB_REINDEXING_IDLE);
				dispatchIntentBroadcastEvent(bundle);
			}
		}
	}
	
	private void dispatchIntentBroadcastEvent(Bundle bundle) {
		for (AsyncResponse listener : broadcastReceiverListeners) {
			// Listeners are called one after another in registration order, and all of them
			// receive the same Bundle instance.
			listener.processFinish(bundle);
		}
	}

	public void addIntentBroadcastRecieverListener(AsyncResponse listener) {
		if (broadcastReceiverListeners==null) {
			broadcastReceiverListeners = new ArrayList<AsyncResponse>();
		}
		// Duplicates by equals are skipped, so registering the same listener twice still gives one
		// callback per broadcast.
		if (!broadcastReceiverListeners.contains(listener)) {
			broadcastReceiverListeners.add(listener);
		}
		
	}
    
}
