package app.diagnostics;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the attribute values of layout tags.
 */
public final class TagUtils {

    private TagUtils() {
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
