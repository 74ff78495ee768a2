package app.provider;

/**
 * Marks the entry service that the storage handler hands out for an app.
 */
public interface EntryServiceProvider {
}
