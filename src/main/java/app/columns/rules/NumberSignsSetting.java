/*
 * Restricts which signs a numeric column value may have and governs how the allowed set may
 * change. The setting value is a list of NumberSign entries or their string forms, and isValid
 * rejects a value showing any sign absent from that list. isDecreased compares the old and new
 * lists. validate skips the change check and removes the entry when the old column settings still
 * hold notNegative; otherwise it passes the table, column and both setting values to checkChange.
 */
package app.columns.rules;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.definition.Field;
import exceptions.SettingsException;

public class NumberSignsSetting extends ValueComparisonSetting {

    protected final Logger logger = LoggerFactory.getLogger(NumberSignsSetting.class);
    /**
     * Starts false, which selects the numeric comparison in isValid rather than matching each
     * excluded sign's regex.
     */
    private boolean useRegex = false;

    private List<NumberSign> numberSigns;

    public NumberSignsSetting(String name, boolean multiValue, List<NumberSign> numberSigns, List<String> paramNames, String parameterName, List<Field> parameters) {
        super(name, multiValue, null, paramNames, parameterName, parameters);
        this.numberSigns = numberSigns;
    }

    /**
     * Returns the allowed signs on the left and every NumberSign constant not among them on the
     * right. NumberSign entries are kept as they are; other entries go through
     * NumberSign.fromValue on their string form and are dropped when it returns null.
     */
    private static Pair<List<NumberSign>, List<NumberSign>> parseNumberSigns(Object settingValue) {
        List<NumberSign> numberSigns = new ArrayList<>();
        for (Object ns : (List) settingValue) {
            if (ns instanceof NumberSign) {
                numberSigns.add((NumberSign) ns);
            } else {
                NumberSign numberSign = NumberSign.fromValue(ns.toString());
                if (numberSign != null) numberSigns.add(numberSign);
            }
        }
        List<NumberSign> missing = findMissingNumberSigns(numberSigns, Arrays.asList(NumberSign.values()));
        return Pair.of(numberSigns, missing);
    }

    /**
     * Returns, in check's order, each item of check that source lacks; for example, source
     * [lessThanZero] against all constants yields every other constant.
     */
    public static List<NumberSign> findMissingNumberSigns(List<NumberSign> source, List<NumberSign> check) {
        List<NumberSign> missing = new ArrayList<NumberSign>();
        for (NumberSign numberSign : check) {
            if (!source.contains(numberSign)) missing.add(numberSign);
        }
        return missing;
    }

    private String valueToString(Object value) {
        return value == null ? "null" : value.toString();
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {
        Pair<List<NumberSign>, List<NumberSign>> parseNumberSigns = parseNumberSigns(settingValue);
        List<NumberSign> numberSigns = parseNumberSigns.getLeft();
        List<NumberSign> notNumberSigns = parseNumberSigns.getRight();

        // the value must not match any sign that is not allowed
        for (NumberSign numberSign : notNumberSigns) {
            String regex = numberSign.getRegex();

            boolean valid = true;
            if (useRegex) {
                valid = !asString(columnValue).matches(regex);
            } else {
                // Commas become dots, so 1,5 parses as 1.5; a non-numeric string makes
                // Double.parseDouble throw NumberFormatException.
                double valueDouble = Double.parseDouble(asString(columnValue).replace(',', '.'));

                // Each excluded sign that the value shows makes it invalid. If only
                // greaterThanZero is allowed, -3 hits the lessThanZero case and the method returns
                // false.
                switch (numberSign) {
                case lessThanZero:
                    valid = !(valueDouble < 0);
                    break;
                case greaterThanZero:
                    valid = !(valueDouble > 0);
                    break;
                case equalToZero:
                    valid = !(valueDouble == 0);
                    break;
                default:
                    break;
                }

            }
            if (!valid) return false;
        }
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        logger.info("ruleDecreased(" + valueToString(oldValue) + ", " + valueToString(newValue) + ")");

        // A null on either side becomes an empty list, so the list comparison below still applies.
        if (oldValue == null) oldValue = new ArrayList<Object>();
        if (newValue == null) newValue = new ArrayList<Object>();

        boolean listOrDeduce = false;
        if (oldValue instanceof List && newValue instanceof List) {
            // Sorts both lists in place so the equality check does not depend on order; the
            // caller's lists end up reordered.
            Collections.sort((List) oldValue);
            Collections.sort((List) newValue);
            listOrDeduce = true;
        } 

        
        boolean eq = valuesEqual(oldValue, newValue);
        if (!eq && listOrDeduce) {
            List<Object> list1 = (List<Object>) newValue;
            List<Object> list2 = (List<Object>) oldValue;

            // With nothing set before, a non-empty new list counts as a decrease unless it
            // contains the name of every NumberSign constant. The check compares names, so it
            // expects string entries.
            if (list2.isEmpty()) {
                // if nothing has been set prior
                if (!list1.isEmpty()) {

                    for (NumberSign vi : NumberSign.values()) {
                        if (!list1.contains(vi.name())) {
                            // if something is not present in new values which is in enum, it has been decreased
                            return true;
                        }
                    }
                }
            } else {
                // Otherwise a decrease means an old entry is missing from a non-empty new list.
                // For example, old [equalToZero, lessThanZero] to new [lessThanZero] returns true,
                // while a new list emptied entirely returns false.
                if (!list1.isEmpty()) {
                    // every previously set item must still be present
                    for (Object item : list2) {
                        if (!list1.contains(item)) return true;
                    }
                }
            }
            return false;
        }

        
        
        // Reached when the values are not both lists, where any difference counts as a decrease.
        return !eq;
    }

    @Override
    public void validate(TableTemplate.SettingMigrationCheck check) throws SettingsException {
        Map<String, Object> oldSettings = check._columnFrom.getSettings();
        logger.info("oldSettings for column " + check._columnFrom.getField() + " ==> " + oldSettings.toString());
        
        Object oldNotNegativeSetting = oldSettings.get("notNegative");
        logger.info("old notNegativeSetting for column " + check._columnFrom.getField() + " ==> " + oldNotNegativeSetting);
        
        // When the old settings still carry notNegative, the entry is removed from the map
        // returned by getSettings and no change check runs.
        if (oldNotNegativeSetting != null) {
            logger.info("Old configuration xml contains a 'notNegative' setting which has been already migrated and so the check for a prior 'numberSigns' is not performed");
            oldSettings.remove("notNegative");
            return;
        }
        checkChange(check._table, check._columnFrom, check._settingFrom, check._settingTo, check._emptyTable);
    }

}
