package wifi;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored Wi-Fi fingerprint with a scan, the scan as the Wi-Fi field shows it: one access
 * point a line, "ssid;bssid;level".
 */
public final class WifiMatcher {

    private WifiMatcher() {
    }

    /** The scan's level by BSSID; lines that do not read are skipped. */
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

    public static int matchDistance(WifiFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        for (WifiFingerprint fingerprint : fingerprints) {
            stored.put(fingerprint.bssid, fingerprint.level);
        }
        return LevelDistance.between(stored, samples);
    }
}
