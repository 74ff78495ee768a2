package app.core;

/**
 * Keeps the translation tables and rows (languages, flavours, applications) of the system database.
 */
public interface TranslationService {

    /** Loads what is still missing or out of date. */
    void initialize();

    /** Drops what was loaded. */
    void clear();

    /** Drops what was loaded and loads it again. */
    default void restart() {
        clear();
        initialize();
    }
}
