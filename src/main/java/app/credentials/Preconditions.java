/*
 * requireNonNull throws a NullPointerException without a message for null and otherwise returns
 * its argument unchanged.
 */
package app.credentials;

/**
 * Static convenience methods for preconditions.
 */
public abstract class Preconditions {
    public static Object requireNonNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
