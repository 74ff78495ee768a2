package app.diagnostics;

/**
 * Names of fields in the app's documents.
 */
public final class DocumentFields {

    /** The field of a row document that holds its table's id. */
    public static final String TABLE_ID = "$tableId";

    /** The path under which the unique-value checks of a column are named. */
    public static final String UNIQUE_KEY_PATH = "unique";

    DocumentFields() {
    }
}
