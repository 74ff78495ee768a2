package listeners;

import android.content.Intent;

/**
 * A scanning service the activity hands scan intents to and tells when a scan is over.
 */
public interface ScanService {

    void handleIntent(Intent intent);

    void finishScan();

}
