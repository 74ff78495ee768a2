/*
 * Reads the device's surrounding cells and compares stored cell fingerprints with a scan. onStart
 * posts a reader on the main looper. The reader reads all cells, delivers them as a
 * GsmFingerprintSet through deliverResult and re-posts itself every three seconds until onStop
 * removes it. For matching, both a scan's lines and the stored cells are keyed as "cid/lac", so
 * that LevelDistance can pair them and sum their level differences.
 */
package gsm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import app.service.ServiceBase;
import app.service.ServiceResult;

import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored GSM fingerprint with a scan, the scan as the GSM field shows it: one cell a
 * line, "cellId;lac;signal". As a service it reads the cells around every few seconds and delivers
 * them as a GsmFingerprintSet.
 */
public final class GsmMatcher extends ServiceBase {

    private static final long READ_INTERVAL_MILLIS = 3000L;

    /**
     * The reader posts and removes itself through this handler, so it runs on the main thread, and
     * onStop can stop the loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;

    private final Runnable reader = new Runnable() {
        @Override
        public void run() {
            deliverResult(new ServiceResult(readCells()));
            // Re-posting only after delivery spaces the reads three seconds apart plus the read
            // time; removeCallbacks in onStop breaks the loop.
            handler.postDelayed(this, READ_INTERVAL_MILLIS);
        }
    };

    public GsmMatcher(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts reading when enabled. */
    public void start() {
        // Without an earlier setEnabled(true), start does nothing.
        if (enabled) {
            start2();
        }
    }

    /** Whether a SIM is ready, so cells can be read. */
    public boolean isServiceActive() {
        TelephonyManager telephonyManager = telephonyManager();
        // False when there is no telephony service or when the SIM is absent, locked or otherwise
        // not ready.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private TelephonyManager telephonyManager() {
        return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Takes one snapshot of the cells; the set is empty when there is no telephony service or
     * getAllCellInfo returns null.
     */
    @SuppressWarnings("MissingPermission")
    private GsmFingerprintSet readCells() {
        GsmFingerprintSet set = new GsmFingerprintSet();
        TelephonyManager telephonyManager = telephonyManager();
        List<CellInfo> cells = telephonyManager == null ? null : telephonyManager.getAllCellInfo();
        if (cells == null) {
            return set;
        }
        for (CellInfo cell : cells) {
            GsmFingerprint fingerprint = new GsmFingerprint();
            if (cell instanceof CellInfoGsm) {
                CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
                fingerprint.cid = identity.getCid();
                fingerprint.lac = identity.getLac();
                fingerprint.level = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
            } else if (cell instanceof CellInfoWcdma) {
                CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
                fingerprint.cid = identity.getCid();
                fingerprint.lac = identity.getLac();
                fingerprint.level = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
            } else if (cell instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
                // LTE cells have no cid or lac, so their cell identity and tracking area code fill
                // those fields and every kind shares one key.
                fingerprint.cid = identity.getCi();
                fingerprint.lac = identity.getTac();
                fingerprint.level = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
            } else {
                // Any other cell kind is left out of the set.
                continue;
            }
            set.add(fingerprint);
        }
        return set;
    }

    @Override
    public void onStart() {
        handler.post(reader);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(reader);
    }

    private static String key(String cid, String lac) {
        // Trimming both parts makes a scan's " 123" and "45 " give the same "123/45" key as the
        // stored cell.
        return cid.trim() + "/" + lac.trim();
    }

    /** The scan's level by cell (cell id and area code); lines that do not read are skipped. */
    public static Map<String, Integer> toSamples(CharSequence scan) {
        // The first two fields form the key and the third is the level: "123;45;-70" becomes
        // "123/45" mapped to -70.
        return LevelDistance.samples(scan, tokens -> key(tokens[0], tokens[1]));
    }

    public static int matchDistance(GsmFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        for (GsmFingerprint fingerprint : fingerprints) {
            // Cells with the same cid and lac collapse into one entry, and the level of the last
            // one is kept.
            stored.put(key(String.valueOf(fingerprint.cid), String.valueOf(fingerprint.lac)), fingerprint.level);
        }
        // Returns Integer.MAX_VALUE when no stored cell appears in the scan, which includes an
        // empty set or an empty scan.
        return LevelDistance.between(stored, samples);
    }
}
