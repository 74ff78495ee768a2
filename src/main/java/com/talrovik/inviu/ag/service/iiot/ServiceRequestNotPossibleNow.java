package com.talrovik.inviu.ag.service.iiot;

/**
 * A service request for a section cannot be opened at this time.
 */
public class ServiceRequestNotPossibleNow extends Exception {

    public ServiceRequestNotPossibleNow(String sectionId, String message) {
        super("Section " + sectionId + ": " + message);
    }
}
