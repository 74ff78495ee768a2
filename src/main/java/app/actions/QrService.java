package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.AbstractMap;

import app.service.ServiceBase;
import callbacks.AsyncResponse;
import listeners.ScanService;
import logging.Logger;

/**
 * A QR scan: starting it opens the scanner Activity for a result under the request code; the
 * activity hands that result back through handleResult, and the scanned text reaches the listener
 * as the Bundle key "QR". The scanner answers with the text under "resultDisplayValue".
 */
public class QrService extends ServiceBase implements ScanService {

    private static final String TAG = "d5.w";

    /** The action of the scanner Activity's intent. */
    public static final String ACTION_SCAN = "com.obrolio.SCAN_QR";
    public static final String EXTRA_AUTO_TORCH = "autoTorch";
    public static final String EXTRA_RESULT = "resultDisplayValue";

    private final int requestCode;
    private final AsyncResponse listener;
    private boolean autoTorch;
    private AbstractMap.SimpleEntry selectedEntry;

    public QrService(android.content.Context context, String code, int requestCode, AsyncResponse listener) {
        super(context, code);
        this.requestCode = requestCode;
        this.listener = listener;
    }

    public void setAutoTorch(boolean autoTorch) {
        this.autoTorch = autoTorch;
    }

    public AbstractMap.SimpleEntry getSelectedEntry() {
        return selectedEntry;
    }

    public void setSelectedEntry(AbstractMap.SimpleEntry selectedEntry) {
        this.selectedEntry = selectedEntry;
    }

    @Override
    public void onStart() {
        Activity activity = getActivity();
        if (activity == null) {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "QR scan needs an activity");
            return;
        }
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra(EXTRA_AUTO_TORCH, autoTorch);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "QR scanner not available: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
    }

    /** A scan result of this service's request code carries the text to the listener. */
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("QR", data.getStringExtra(EXTRA_RESULT));
        if (listener != null) {
            listener.processFinish(bundle);
        }
    }

    /** After a language change a running scan is opened again, so the scanner shows the new language. */
    public void refresh() {
        if (isRunning()) {
            stop();
            start2();
        }
    }

    /** The scan is over: the next start opens the scanner again. */
    @Override
    public void finishScan() {
        stop();
    }
}
