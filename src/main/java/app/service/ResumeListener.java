/*
 * Callback contract for receiving a resume notice from the host.
 */
package app.service;

public interface ResumeListener {

    void onResumeReceived();

}
