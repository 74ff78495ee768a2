package app.util;

import java.util.UUID;

/**
 * Document ids made from names, and new ones.
 */
public final class DocumentIds {

    private DocumentIds() {
    }

    /** The name with every character other than letters, digits, '_', '-' and '$' replaced by '_'. */
    public static String fromName(String name) {
        return name.trim().replaceAll("[^A-Za-z0-9_$-]", "_");
    }

    /** A new random id. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
