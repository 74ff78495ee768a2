/*
 * Parses validation definitions from tag strings and validates widgets that implement
 * GnWidgetValidation. For each enabled definition, it loads a Validator class by name through
 * reflection, builds it with the stored ActionHandler and stops at the first failure. isValid
 * reports a boolean and triggers the validator's failure handling, while getValidationMessage
 * returns the failure text. A new validator is created for every definition on every call.
 */
package app.validation;

import android.view.View;

import app.action.ActionHandler;
import app.diagnostics.DialogHelper;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;

import logging.Logger;

import com.obrolio.storage.StorageHandler;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetValidation;

import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationRunner {

    private static final String logTag = "u5.b";

    private ActionHandler context;

    public ValidationRunner(ActionHandler context) {
        this.context = context;
    }

    /**
     * Splits the tag into entries, keeps those that parse into a valid, named definition, and
     * sorts them by ascending order number; e.g. order numbers 3, 1, 2 come back as 1, 2, 3.
     * Collections.sort is stable, so ties keep their tag order.
     */
    public static List parseDefinitions(String validateTag) {
        ArrayList definitionsValue = TagUtils.parseList(validateTag);
        List<ValidationDefinition> definitions = new ArrayList<ValidationDefinition>();
        for (String defVal : (ArrayList<String>) definitionsValue) {
            ValidationDefinition definition = parseDefinition(defVal);
            if (definition != null && definition.isValidDefinition() && definition.getName() != null) {
                definitions.add(parseDefinition(defVal));
            }
        }
        Collections.sort(definitions, (o1, o2) -> {
            return o1.getOrderNo() - o2.getOrderNo();
        });
        return definitions;
    }




    /**
     * Definitions run in the order the widget returns them; an empty list, or one with only
     * disabled definitions, counts as valid.
     */
    private boolean validateView(View view) {
        /* Not all views can be validated. Return plain success if the view does not implement
         * the known validation interface. */
        if (!(view instanceof GnWidgetValidation)) {
            return true;
        }
        GnWidgetValidation uiView = (GnWidgetValidation) view;

        for (ValidationDefinition definition : uiView.getValidationDefinitions()) {
            if (!definition.isEnabled()) {
                Logger.log(Logger.LogCategory.ACTION, logTag,
                        "Validator '" + definition.getName() + "' disabled on widget:'"
                                + TagUtils.getAttribute("android:id", view.getTag()) + "' skipping.");
            } else {
                Validator viewValidator = createValidator(definition);
                if (viewValidator == null) {
                    // A validator that cannot be built fails the view without calling any failure
                    // handler.
                    return false;
                }
                if (!viewValidator.validate(view, definition)) {
                    // Lets the validator react to the failure before the remaining definitions are
                    // skipped.
                    viewValidator.validationFailed();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null for entries whose key lacks "gn:act_validate". When deserializing fails, a
     * warning is shown but the definition is still returned, so callers check isValidDefinition.
     */
    private static ValidationDefinition parseDefinition(String validationTag) {
        AbstractMap.SimpleEntry entry = TagUtils.parseEntry(validationTag);
        if (entry != null && ((String) entry.getKey()).contains("gn:act_validate")) {
            ValidationDefinition vdef = new ValidationDefinition();
            if (!vdef.deserializeDefinition((String) entry.getKey(), (String) entry.getValue())) {
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxValidationDefinitionInvalid") + validationTag);
            }
            return vdef;
        }
        return null;
    }

    /**
     * Loads the class named by the definition from com.obrolio.validation.impl and calls its first
     * public constructor with the ActionHandler. An argument mismatch shows a warning dialog. Any
     * other failure, such as a missing class or a non-Validator type, only prints the stack
     * trace. Both cases return null.
     */
    private Validator createValidator(ValidationDefinition definition) {
        Validator validator;
        try {
            // Loads through the class loader of the storage context's class, so the validator
            // class must be reachable from that loader.
            Class<?> clazz = StorageHandler.getInstance().getContext().getClass().getClassLoader().loadClass("com.obrolio.validation.impl." + definition.getName());
            // getConstructors lists only public constructors, in no fixed order, so the class
            // should declare exactly one public constructor, taking the ActionHandler.
            Constructor<?> constructor = clazz.getConstructors()[0];
            validator = (Validator) constructor.newInstance(context);
        } catch (IllegalArgumentException e) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                    ResourceManager.getInstance().getString("@string/$msgBoxVhandlerErrorConstructMismatch") + definition.getName());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return validator;
    }

    /**
     * Unlike validateView, this does not call validationFailed; null means the view passed or
     * cannot be validated.
     */
    public String getValidationMessage(View view) {
        /* Not all views can be validated. Return no message if the view does not implement
         * the known validation interface. */
        if (!(view instanceof GnWidgetValidation)) {
            return null;
        }
        GnWidgetValidation uiView = (GnWidgetValidation) view;

        for (ValidationDefinition definition : uiView.getValidationDefinitions()) {
            if (!definition.isEnabled()) {
                Logger.log(Logger.LogCategory.ACTION, logTag,
                        "Validator '" + definition.getName() + "' disabled on widget:'"
                                + TagUtils.getAttribute("android:id", view.getTag()) + "' skipping.");
            } else {
                Validator viewValidator = createValidator(definition);
                if (viewValidator == null) {
                    // Fixed message for a validator that could not be loaded or built.
                    return "Validator internal error.";
                }
                if (!viewValidator.validate(view, definition)) {
                    return viewValidator.validationFailedScreen();
                }
            }
        }
        return null;
    }

    public boolean isValid(View view) {
        return validateView(view);
    }

}
