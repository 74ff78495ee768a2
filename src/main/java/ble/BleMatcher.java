package ble;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored BLE fingerprint with a scan, the scan as the BLE field shows it: one device a
 * line, "name;address;rssi;txPower". A device heard weaker than its fingerprint's minConnectable
 * counts as not heard.
 */
public final class BleMatcher {

    private BleMatcher() {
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

    public static int matchDistance(BleFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        Map<String, Integer> heard = new LinkedHashMap<>(samples);
        for (BleFingerprint fingerprint : fingerprints) {
            stored.put(fingerprint.address, fingerprint.level);
            Integer level = heard.get(fingerprint.address);
            if (level != null && level < fingerprint.minConnectable) {
                heard.remove(fingerprint.address);
            }
        }
        return LevelDistance.between(stored, heard);
    }
}
