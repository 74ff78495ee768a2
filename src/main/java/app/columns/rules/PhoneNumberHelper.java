package app.columns.rules;

import java.util.regex.Pattern;

/**
 * Checks a phone number in international form: an optional leading "+", then 7 to 15 digits (the
 * E.164 maximum) not starting with 0. Spaces, dashes, slashes, dots and parentheses between the
 * digits are allowed, e.g. "+49 (30) 123-4567".
 */
public class PhoneNumberHelper {

    private static final Pattern SEPARATORS = Pattern.compile("[\\s\\-/.()]");
    private static final Pattern INTERNATIONAL = Pattern.compile("^\\+?[1-9][0-9]{6,14}$");

    private PhoneNumberHelper() {
    }

    public static boolean isValid(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        return INTERNATIONAL.matcher(SEPARATORS.matcher(phoneNumber.trim()).replaceAll("")).matches();
    }
}
