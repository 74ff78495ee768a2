package app.util;

/**
 * A test on one value, used to pick keys out of a collection.
 */
public interface StringFilter {

  boolean apply(Object value);

}
