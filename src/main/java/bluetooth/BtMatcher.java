package bluetooth;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored Bluetooth fingerprint with a scan, the scan as the Bluetooth field shows it:
 * one device a line, "name;address;rssi".
 */
public final class BtMatcher {

    private BtMatcher() {
    }

    /** The scan's level by device address; lines that do not read are skipped. */
    public static Map<String, Integer> toSamples(CharSequence scan) {
        Map<String, Integer> samples = new LinkedHashMap<>();
        for (String line : String.valueOf(scan).split("\n")) {
            String[] tokens = line.split(";");
            try {
                if (tokens.length > 2) {
                    samples.put(tokens[1].trim(), Integer.parseInt(tokens[2].trim()));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return samples;
    }

    public static int matchDistance(BtFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        for (BtFingerprint fingerprint : fingerprints) {
            stored.put(fingerprint.address, fingerprint.level);
        }
        return LevelDistance.between(stored, samples);
    }
}
