/*
 * Callback for an activity to learn that a service host is ready.
 */
package app.service;

public interface ServiceReadyListener {

    void onServiceReady(ServiceHost host);

}
