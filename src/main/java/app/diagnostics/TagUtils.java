package app.diagnostics;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers over tag values and the names they hold. So far: splitting a value at a separator. */
public final class TagUtils {

    /** Selects the part before the last separator. */
    public static final int TAG_PREFIX = 0;
    /** Selects the part from the last separator on. */
    public static final int TAG_SUFFIX = 1;

    private TagUtils() {
    }

    /**
     * The part of the value before (TAG_PREFIX) or after (TAG_SUFFIX) its last separator, for
     * example "logo" or "png" for "logo.png" and "."; null when the value holds no separator.
     */
    public static String extractPart(String separator, int part, String value) {
        int at = value == null ? -1 : value.lastIndexOf(separator);
        if (at < 0) {
            return null;
        }
        return part == TAG_PREFIX ? value.substring(0, at) : value.substring(at + separator.length());
    }

    /**
     * As extractPart, with the separator kept in front of a suffix when withSeparator is set
     * (".png"); without a separator the prefix is the whole value and the suffix is empty.
     */
    public static String extractPartOrDefault(String separator, int part, String value, boolean withSeparator) {
        String found = extractPart(separator, part, value);
        if (found == null) {
            return part == TAG_PREFIX ? value : "";
        }
        return part == TAG_SUFFIX && withSeparator ? separator + found : found;
    }

    /**
     * Returns the groups of the first match of the regex in the text, or null when it does not
     * match (or the text is null).
     */
    public static ArrayList<String> matchGroups(String regex, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            return null;
        }
        ArrayList<String> groups = new ArrayList<>();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            groups.add(matcher.group(i));
        }
        return groups;
    }
}
