package checks;

import app.columns.ColumnDefinitions;

/**
 * Checks, before a migration check compares columns, that the column catalogue it reads is loaded.
 */
public final class RuntimeCheck {

    private RuntimeCheck() {
    }

    public static void run() {
        if (ColumnDefinitions.definitions.isEmpty()) {
            throw new IllegalStateException("the column catalogue holds no data type");
        }
    }
}
