package com.obrolio.utils.update;

/**
 * Told when an app update starts downloading and when its install starts.
 */
public interface UpdateStatesListener {

    void onDownloadStart();

    void onInstallStart();

}
