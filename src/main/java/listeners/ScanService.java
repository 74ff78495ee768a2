package listeners;

import android.content.Intent;

/**
 * A scanning service the activity hands scan intents and activity results to and tells when a
 * scan is over.
 */
public interface ScanService {

    void handleIntent(Intent intent);

    void handleResult(int requestCode, int resultCode, Intent data);

    void finishScan();

}
