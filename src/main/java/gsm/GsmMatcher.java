package gsm;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored GSM fingerprint with a scan, the scan as the GSM field shows it: one cell a
 * line, "cellId;lac;signal".
 */
public final class GsmMatcher {

    private GsmMatcher() {
    }

    private static String key(String cid, String lac) {
        return cid.trim() + "/" + lac.trim();
    }

    /** The scan's level by cell (cell id and area code); lines that do not read are skipped. */
    public static Map<String, Integer> toSamples(CharSequence scan) {
        Map<String, Integer> samples = new LinkedHashMap<>();
        for (String line : String.valueOf(scan).split("\n")) {
            String[] tokens = line.split(";");
            try {
                if (tokens.length > 2) {
                    samples.put(key(tokens[0], tokens[1]), Integer.parseInt(tokens[2].trim()));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return samples;
    }

    public static int matchDistance(GsmFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        for (GsmFingerprint fingerprint : fingerprints) {
            stored.put(key(String.valueOf(fingerprint.cid), String.valueOf(fingerprint.lac)), fingerprint.level);
        }
        return LevelDistance.between(stored, samples);
    }
}
