package app.diagnostics;

import android.util.AttributeSet;
import android.view.View;

import com.obrolio.entities.DataType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

/**
 * Helpers over a view's tag (the map of its layout XML attributes, name to value) and over the
 * values it holds: splitting a value at a separator, the bracket forms of action and validator
 * values, resource and layout names. Callers use several names for the tag-map readers; each group
 * below reads the same.
 */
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

    // ---- the tag map

    /** The attribute's value in the view tag, or null when the tag is no map or lacks the key. */
    public static String getAttribute(String key, Object tag) {
        if (!(tag instanceof Map)) {
            return null;
        }
        Object value = ((Map<?, ?>) tag).get(key);
        return value == null ? null : value.toString();
    }

    public static String getTagValue(String key, Object tag) {
        return getAttribute(key, tag);
    }

    public static String getValue(String key, Object tag) {
        return getAttribute(key, tag);
    }

    public static String getTagAttribute(String key, Object tag) {
        return getAttribute(key, tag);
    }

    public static String getTagString(String key, Object tag) {
        return getAttribute(key, tag);
    }

    public static String findTagValue(String key, Object tag) {
        return getAttribute(key, tag);
    }

    /** The script of a callback event (e.g. gn:event_afterYesNoDialogYes), or null when unset. */
    public static String resolveCallbackAction(String key, Object tag) {
        return getAttribute(key, tag);
    }

    /** Whether the view tag is a map holding the attribute. */
    public static boolean hasAttribute(String key, Object tag) {
        return tag instanceof Map && ((Map<?, ?>) tag).containsKey(key);
    }

    public static boolean hasTag(String key, Object tag) {
        return hasAttribute(key, tag);
    }

    public static boolean hasKey(String key, Object tag) {
        return hasAttribute(key, tag);
    }

    public static boolean hasValue(String key, Object tag) {
        return hasAttribute(key, tag);
    }

    public static boolean hasTagValue(String key, Object tag) {
        return hasAttribute(key, tag);
    }

    public static boolean hasTagKey(String key, Object tag) {
        return hasAttribute(key, tag);
    }

    public static boolean hasTagAttribute(String key, Object tag) {
        return hasAttribute(key, tag);
    }

    /** The data type the view's gn:dataType names, or the given default when it names none. */
    public static DataType getDataType(View view, DataType defaultType) {
        String value = getAttribute("gn:dataType", view.getTag());
        DataType type = value == null ? null : DataType.getDataTypeByValue(value);
        return type == null ? defaultType : type;
    }

    public static DataType resolveDataType(View view, DataType defaultType) {
        return getDataType(view, defaultType);
    }

    /** The layout XML attributes as "name=value" lines, for error messages. */
    public static String describeAttributes(AttributeSet attributes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; attributes != null && i < attributes.getAttributeCount(); i++) {
            text.append(attributes.getAttributeName(i)).append('=').append(attributes.getAttributeValue(i)).append('\n');
        }
        return text.toString();
    }

    // ---- action and validator values

    /**
     * Drops a leading '[' that has no matching ']' (more '[' than ']' in the value), as in the
     * "[type" part of "[type|value]".
     */
    public static String quoteValue(String value) {
        if (value != null && value.startsWith("[") && bracketBalance(value) > 0) {
            return value.substring(1);
        }
        return value;
    }

    /**
     * Drops one bracket: a trailing ']' without a matching '[' ("value]" gives "value"), or else
     * the outer pair when it encloses the whole value ("[[a]|[b]]" gives "[a]|[b]"; "[a]|[b]" stays).
     */
    public static String balanceBrackets(String value) {
        if (value == null || !value.endsWith("]")) {
            return value;
        }
        if (bracketBalance(value) < 0) {
            return value.substring(0, value.length() - 1);
        }
        if (value.startsWith("[") && closingBracket(value) == value.length() - 1) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** The number of '[' less the number of ']'. */
    private static int bracketBalance(String value) {
        int balance = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '[') {
                balance++;
            } else if (value.charAt(i) == ']') {
                balance--;
            }
        }
        return balance;
    }

    /** Where the '[' at index 0 is closed, or -1. */
    private static int closingBracket(String value) {
        int depth = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '[') {
                depth++;
            } else if (value.charAt(i) == ']' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The segment at the index, or null when the array is shorter (or null). */
    public static String segmentAt(String[] segments, int index) {
        return segments != null && index >= 0 && index < segments.length ? segments[index] : null;
    }

    /** The values between separators, each trimmed ("1, 2" and "," give [1, 2]). */
    public static ArrayList<String> splitValues(String value, String separator) {
        ArrayList<String> values = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(Pattern.quote(separator), -1)) {
                values.add(part.trim());
            }
        }
        return values;
    }

    /**
     * The "name=value" entries of a tag map's text, as Map.toString writes it
     * ("{android:id=@+id/iban, gn:act_validate=[name:TextValidator],[inputType=IBAN]}"). An
     * entry ends at a ", " that is followed by the next attribute name and '='. Empty for null.
     */
    public static ArrayList<String> parseList(String mapText) {
        ArrayList<String> entries = new ArrayList<>();
        if (mapText == null) {
            return entries;
        }
        String inner = mapText.trim();
        if (inner.startsWith("{") && inner.endsWith("}")) {
            inner = inner.substring(1, inner.length() - 1);
        }
        if (!inner.isEmpty()) {
            entries.addAll(Arrays.asList(inner.split(", (?=[A-Za-z_][\\w.:-]*=)")));
        }
        return entries;
    }

    /** One "name=value" entry as a pair, split at the first '='; null when it has none. */
    public static AbstractMap.SimpleEntry<String, String> parseEntry(String entry) {
        int at = entry == null ? -1 : entry.indexOf('=');
        if (at < 0) {
            return null;
        }
        return new AbstractMap.SimpleEntry<>(entry.substring(0, at).trim(), entry.substring(at + 1));
    }

    /** Whether the whole text matches the regex; false for null text. */
    public static boolean matches(String regex, String text) {
        return text != null && Pattern.compile(regex).matcher(text).matches();
    }

    // ---- names of resources, layouts and files

    /** The name without its resource type: "start.xml" for "@layout/start.xml"; null for null. */
    public static String toResourceName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(name.lastIndexOf('/') + 1).trim();
    }

    public static String toLayoutName(String id) {
        return toResourceName(id);
    }

    /** The layout's name as the inflater reports it: "@layout/start.xml". */
    public static String getLayoutName(String id) {
        return "@layout/" + toResourceName(id);
    }

    /** The part a view id adds to a list view id to name a per-list alternative: "_row.xml". */
    public static String toIdSuffix(String id) {
        return "_" + toResourceName(id);
    }

    /** A view id without its "@+id/" (or "@id/") prefix, trimmed. */
    public static String normalizeId(String id) {
        if (id == null) {
            return null;
        }
        String trimmed = id.trim();
        if (trimmed.startsWith("@+id/")) {
            return trimmed.substring(5);
        }
        return trimmed.startsWith("@id/") ? trimmed.substring(4) : trimmed;
    }

    /** The file name's extension with its dot (".xml"), or "" when it has none. */
    public static String getFileExtension(String name) {
        return extractPartOrDefault(".", TAG_SUFFIX, name, true);
    }

    /** The host of the URL, or null when it is no URL. */
    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * A scanned tag id (hexadecimal text, two digits a byte) for display: upper case, its bytes
     * separated by colons, for example "04:A1:2B" for "04a12b"; "" for null.
     */
    public static String formatTag(String tagId) {
        if (tagId == null) {
            return "";
        }
        String hex = tagId.trim().toUpperCase(java.util.Locale.ROOT);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                text.append(':');
            }
            text.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return text.toString();
    }

    /** Logs a file path that could not be resolved to a file. */
    public static void handleUnresolvedPath(String path) {
        Logger.log(Logger.LogCategory.EXCEPTION, "r5.TagUtils", "Path could not be resolved: " + path);
    }
}
