package app.option;

import java.util.LinkedHashSet;

/**
 * A set of options, kept in the order they were added.
 */
public class OptionSet extends LinkedHashSet<Option> {
}
