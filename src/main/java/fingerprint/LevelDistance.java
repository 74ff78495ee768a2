package fingerprint;

import java.util.Map;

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
