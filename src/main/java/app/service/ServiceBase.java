/*
 * Base for services bound to an Android Context, holding listener lists and a running flag. The
 * constructor checks the service code and, for an Activity context, hooks the service into that
 * activity. Subclasses supply onStart and onStop, which start2 and stop call only on a state
 * change; release stops the service before clearing its listeners. Resume notices arrive through
 * onResumeReceived and fan out to registered ServiceResumeListeners.
 */
package app.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import listeners.LifecycleHost;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ServiceBase implements ServiceLifecycle, ResumeListener, ServiceHost {

    private Context context;

    private String title = "";

    private String language = "en_GB";

    private boolean forced = false;

    private String serviceCode;

    private boolean running;

    private String nameOverride;

    private ArrayList onStartCallbacks;

    private ArrayList onStopCallbacks;

    private ArrayList destroyCallbacks;

    private ArrayList resultListeners;

    private ArrayList intentCallbacks;

    private ArrayList resumeListeners;

    private ArrayList extraCallbacks;

    /**
     * Context may be null, in which case getActivity returns null and no hooks run; serviceCode
     * must be non-null, since contains is called on it.
     */
    public ServiceBase(Context context, String serviceCode) {
        this.context = context;
        // Any space rejects the code, e.g. "my service" throws while "my_service" passes.
        // ServiceCodeException is an Error, so ordinary catch Exception blocks do not catch it.
        if (serviceCode.contains(" ")) {
            throw new ServiceCodeException(serviceCode);
        }
        this.serviceCode = serviceCode;
        // The lists are built before the activity hooks below run, so a listener added from inside
        // a hook finds them ready.
        onStartCallbacks = new ArrayList();
        onStopCallbacks = new ArrayList();
        resultListeners = new ArrayList();
        intentCallbacks = new ArrayList();
        resumeListeners = new ArrayList();
        destroyCallbacks = new ArrayList();
        extraCallbacks = new ArrayList();

        // The hooks run only for an Activity context, in this order: registration, resume
        // listener, then the ready notice.
        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof ListenerHost) {
                ((ListenerHost) activity).addServiceLifecycle(asService());
            }

            if (activity instanceof LifecycleHost) {
                ((LifecycleHost) activity).addResumeListener(asService());
            }

            if (activity instanceof ServiceReadyListener) {
                ((ServiceReadyListener) activity).onServiceReady(asService());
            }
        }
    }


    @Override public void destroy() {
        fireDestroy();
    }

    private void fireDestroy() {
        Iterator iterator = this.destroyCallbacks.iterator();
        if (iterator.hasNext()) {
        }
    }

    private void fireStart() {
        Iterator iterator = this.onStartCallbacks.iterator();
        if (iterator.hasNext()) {
        }
    }

    private void fireStop() {
        Iterator iterator = this.onStopCallbacks.iterator();
        if (iterator.hasNext()) {
        }
    }

    private void fireResume() {
        // Calls listeners in registration order; adding a listener during the loop makes the
        // ArrayList iterator throw ConcurrentModificationException.
        for (ServiceResumeListener listener : (ArrayList<ServiceResumeListener>)resumeListeners) {
            listener.onServiceOnResume();
        }

    }

    public void addResumeListener(ServiceResumeListener listener) {
        resumeListeners.add(listener);
    }

    public void addResultListener(ServiceResultListener listener) {
        resultListeners.add(listener);
    }


    /**
     * Stops first, so onStop runs while the listeners are still registered.
     */
    public void release() {
        stop();
        onStartCallbacks.clear();
        onStopCallbacks.clear();
        destroyCallbacks.clear();
        resultListeners.clear();
        intentCallbacks.clear();
        resumeListeners.clear();
    }

    private void fireResult(ServiceResult result) {
        for (ServiceResultListener listener : (ArrayList<ServiceResultListener>)resultListeners) {
            listener.onServiceResult(result);
        }
    }

    private void dispatchIntent(Intent intent) {
        Iterator iterator = this.intentCallbacks.iterator();
        if (iterator.hasNext()) {
        }
    }

    /**
     * Passes the result synchronously to each result listener in the order they were added.
     */
    public void deliverResult(ServiceResult result) {
        fireResult(result);
    }

    /**
     * instanceof is false for null, so a null context also yields null.
     */
    public Activity getActivity() {
        Context ctx = context;
        if (ctx != null && (ctx instanceof Activity)) {
            return (Activity)ctx;
        }
        return null;
    }


    public Context getContext() {
        return context;
    }

    public String getServiceName() {
        return nameOverride == null ? getClass().getSimpleName() : "";
    }

    public ServiceBase asService() {
        return this;
    }


    public boolean isRunning() {
        return running;
    }

    @Override public void onResumeReceived() {
        fireResume();
    }

    @Override public void onPauseReceived() {
    }

    @Override public void onReset() {
    }

    public abstract void onStart();

    public abstract void onStop();

    public void handleIntent(Intent intent) {
        dispatchIntent(intent);
    }

    /**
     * Guarded by running, so repeat calls do nothing; running is set only after onStart returns,
     * so if onStart throws, the service stays stopped.
     */
    public void start2() {
        if (!isRunning()) {
            onStart();
            running = true;
            fireStart();
        }
    }

    /**
     * Mirrors start2: onStop runs before running is cleared, and nothing happens when the service
     * is already stopped.
     */
    public void stop() {
        if (isRunning()) {
            onStop();
            running = false;
            fireStop();
        }
    }


    private class ServiceCodeException extends Error {
        public ServiceCodeException(String message) {
            super("Invalid service code: " + message + ". Must not contain spaces");
        }
    }



}
