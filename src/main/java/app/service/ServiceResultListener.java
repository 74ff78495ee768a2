/*
 * Receives each ServiceResult passed to a service's deliverResult.
 */
package app.service;

public interface ServiceResultListener {

    void onServiceResult(ServiceResult result);
}
