package fingerprint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The distance between a stored fingerprint and a scan, both given as signal level (dBm) by
 * transmitter key: the sum over all transmitters of the level differences, a transmitter missing
 * on one side counting at FLOOR. Integer.MAX_VALUE when the two share no transmitter.
 */
public final class LevelDistance {

    /** The level a transmitter that is not heard counts with. */
    public static final int FLOOR = -100;

    private LevelDistance() {
    }

    /**
     * A scan as its field shows it, one transmitter a line of ";"-separated fields with the level third, as level by
     * the key the given function makes of a line's fields; lines that do not read are skipped.
     */
    public static Map<String, Integer> samples(CharSequence scan, Function<String[], String> key) {
        Map<String, Integer> samples = new LinkedHashMap<>();
        for (String line : String.valueOf(scan).split("\n")) {
            String[] tokens = line.split(";");
            try {
                if (tokens.length > 2) {
                    samples.put(key.apply(tokens), Integer.parseInt(tokens[2].trim()));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return samples;
    }

    public static int between(Map<String, Integer> stored, Map<String, Integer> scanned) {
        boolean shared = false;
        long sum = 0;
        for (Map.Entry<String, Integer> entry : stored.entrySet()) {
            Integer heard = scanned.get(entry.getKey());
            shared |= heard != null;
            sum += Math.abs(entry.getValue() - (heard == null ? FLOOR : heard));
        }
        for (Map.Entry<String, Integer> entry : scanned.entrySet()) {
            if (!stored.containsKey(entry.getKey())) {
                sum += Math.abs(entry.getValue() - FLOOR);
            }
        }
        return shared ? (int) Math.min(sum, Integer.MAX_VALUE - 1) : Integer.MAX_VALUE;
    }
}
