package app.service;

/**
 * A service that hears of its activity's pause; LayoutActivity.notifyPause calls onPauseReceived on
 * every service handed to it through ServiceReadyListener.onServiceReady.
 */
public interface ServiceHost {

    void onPauseReceived();

    void onReset();
}
