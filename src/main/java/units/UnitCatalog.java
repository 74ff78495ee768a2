package units;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The units a number column may be presented with, by category.
 */
public final class UnitCatalog {

    private UnitCatalog() {
    }

    /**
     * Returns a new map, in the order general, currency, length, volume, weight, of unit keys per
     * category.
     */
    public static Map<String, List<String>> getUnits() {
        Map<String, List<String>> units = new LinkedHashMap<>();
        units.put("general", Collections.unmodifiableList(Arrays.asList("piece", "percent", "hour", "day")));
        units.put("currency", Collections.unmodifiableList(Arrays.asList("EUR", "USD", "GBP", "CHF")));
        units.put("length", Collections.unmodifiableList(Arrays.asList("mm", "cm", "m", "km")));
        units.put("volume", Collections.unmodifiableList(Arrays.asList("ml", "l", "m3")));
        units.put("weight", Collections.unmodifiableList(Arrays.asList("g", "kg", "t")));
        return units;
    }
}
