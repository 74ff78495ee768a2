package com.obrolio.receivers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of broadcasted intents and hands each intent the gateway receives to all of
 * them on the main thread. A listener is kept once, however often it is added.
 */
public class BroadcastsIntentHandler {

    private static BroadcastsIntentHandler instance;

    private final CopyOnWriteArrayList<BroadcastedIntentEventListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized BroadcastsIntentHandler getInstance() {
        if (instance == null) {
            instance = new BroadcastsIntentHandler();
        }
        return instance;
    }

    public void addBroadcastedIntentEventListener(BroadcastedIntentEventListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeBroadcastedIntentEventListener(BroadcastedIntentEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called on the main thread, the listeners are told at once; from another thread, the call is
     * posted to the main thread.
     */
    public void resolveIntent(final Intent intent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(intent);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatch(intent);
                }
            });
        }
    }

    private void dispatch(Intent intent) {
        for (BroadcastedIntentEventListener listener : listeners) {
            listener.newBroadcastIntentArrived(intent);
        }
    }

    /**
     * Drops every registered listener.
     */
    public static synchronized void close() {
        if (instance != null) {
            instance.listeners.clear();
        }
    }
}
