package app.diagnostics;

import java.util.Collections;
import java.util.Map;

/**
 * Names of fields in the app's documents.
 */
public final class DocumentFields {

    /** The field of a row document that holds its table's id. */
    public static final String TABLE_ID = "$tableId";

    /** The path under which the unique-value checks of a column are named. */
    public static final String UNIQUE_KEY_PATH = "unique";

    /**
     * Error code shown next to a message, by the message's string key ("@string/$msgBox..."): the
     * disabled-account message is the server's answer 8088 (AgUserClient). Other keys have no code
     * (callers show "null" for it).
     */
    public static final Map<String, String> messages = Collections.singletonMap("@string/$msgBoxDisabledUserException", "8088");

    /** The same map under the names the login screens read it by. */
    public static final Map<String, String> stringValues = messages;
    public static final Map<String, String> fields = messages;

    DocumentFields() {
    }
}
