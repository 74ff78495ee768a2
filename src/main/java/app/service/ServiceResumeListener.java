/*
 * Receives the resume notice a service forwards to its listeners.
 */
package app.service;

public interface ServiceResumeListener {

    void onServiceOnResume();
}
