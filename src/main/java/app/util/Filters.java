package app.util;

import java.util.Collection;

public final class Filters {

  private Filters() {
  }

  /**
   * The first element, in the collection's order, that the filter accepts, or null.
   */
  public static String findFirstMatch(Collection values, StringFilter filter) {
    for (Object value : values) {
      if (filter.apply(value)) {
        return (String) value;
      }
    }
    return null;
  }

}
