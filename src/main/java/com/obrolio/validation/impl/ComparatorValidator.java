/*
 * Checks a Gn widget's value against another widget using a named comparator, with two length
 * checks handled in this class and every other comparator passed to ComparisonHelper.compare.
 * validate must run first: it stores the view, the attribute map, the resolved comparator, the
 * label id and the error message in fields. validationFailed and validationFailedScreen then read
 * those fields to build and show the failure text. The attribute values and the message are looked
 * up as widget ids through ExpressionEvaluator.resolveWidget, so each one can be a literal or
 * point to a widget holding the real text.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import logging.Logger;

import app.resources.ResourceManager;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Map;

import app.diagnostics.ComparisonHelper;
import app.diagnostics.NumberUtils;
import app.diagnostics.DialogHelper;

import app.validation.Validator;

import app.action.ExpressionEvaluator;
import app.action.ActionHandler;

public class ComparatorValidator implements Validator {
    private static final String TAG = ComparatorValidator.class.getCanonicalName();
    /**
     * Attribute holding either a comparator name or the id of a text widget whose text is that
     * name; validate tries both.
     */
    public static final String ATT_COMPARATOR = "comparator";
    private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";
    private static final String ATT_PATTERN = "pattern";
    public static final String ATT_TARGET_WIDGET = "targetWidget";

    /**
     * Resolved on each validate call and read later by loadValidationFailedMessage to fill the
     * ${comparator} placeholder.
     */
    String comparator = null;
    /**
     * Only assigned when the attribute is present, so a later validate call without it keeps the
     * id from an earlier call.
     */
    private String labelTextResourceId = null;

    /**
     * Stored by isValidValidationDefinition; resolveWidget calls in the helper methods use it as
     * their starting view.
     */
    private View validatedView;
    private String validationErrMsg;
    private Map<String, String> attributes;
    private ActionHandler globalEventHandler;

    public ComparatorValidator(ActionHandler globalEventHandler) {
        this.globalEventHandler = globalEventHandler;
    }

    /**
     * Builds the text handed to ComparisonHelper.compare as its pattern argument.
     */
    private String getRegexComparisonPattern() {
        //get entities from [${number} ${text}, ${text}, ...]
        String[] pattern = this.attributes.get(ATT_PATTERN).split(",");
        StringBuilder patternBuilder = new StringBuilder();
        // Each comma-separated entry is resolved as a widget id, and the pieces are joined with
        // nothing between them.
        for (String entity : pattern) {
            //load entitiy value from target widget
            GnWidgetDataChanges entityWidget = ExpressionEvaluator.resolveWidget(null, this.validatedView, entity);
            GnValue dataArtifactEx = entityWidget != null ? entityWidget.getData() : null;
            if (dataArtifactEx != null) {
                // Text widgets add their text and number widgets add the number's toString form;
                // unresolved entries, empty widgets and other data types add nothing, so the
                // result can be empty.
                switch (dataArtifactEx.getDataType()) {
                    case TEXT:
                        patternBuilder.append(dataArtifactEx.getValue(DtText.class).getText());
                        break;
                    case NUMBER:
                        patternBuilder.append(dataArtifactEx.getValue(DtNumber.class).toString());
                        break;
                    default:
                        break;
                }
            }
        }

        //build pattern text
        return patternBuilder.toString();
    }

    /**
     * Rejects a definition that reports itself invalid or that leaves no attribute map, and stores
     * the view as a side effect, even when the map check then fails.
     */
    private boolean isValidValidationDefinition(View view, ValidationDefinition validatorDefinition) {
        if (!validatorDefinition.isValidDefinition()) {
            Logger.log(Logger.LogCategory.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }

        this.validatedView = view;
        // A null attribute map from the definition does not clear the map stored by an earlier
        // call.
        if (validatorDefinition.getAttributes() != null) {
            this.attributes = validatorDefinition.getAttributes();
        }

        if (attributes == null) {
            Logger.log(Logger.LogCategory.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }

        return true;
    }

    /**
     * Returns the text of the widget with the given id, or null when no widget or data resolves or
     * the data is not TEXT; both null cases are logged.
     */
    private String loadComparatorFromTarget(String targetWidgetId) {
        //load target widget result widget
        GnWidgetDataChanges targetWidget = ExpressionEvaluator.resolveWidget(null, this.validatedView, targetWidgetId);
        //load data artifact from target widget
        GnValue dataArtifactEx = targetWidget != null ? targetWidget.getData() : null;
        if (dataArtifactEx == null) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "ComparatorValidator - no comparator target found for: " + targetWidgetId);
            return null;
        } else if (dataArtifactEx.getDataType() != DataType.TEXT) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "ComparatorValidator - comparator datatype should be text at: " + targetWidgetId);
            return null;
        }
        //return loaded value
        return dataArtifactEx.getValue(DtText.class).getText();
    }

    /**
     * Loads the text of the given target widget and fills in the comparator and label placeholders.
     * Falls back to the given id when no text target is found.
     */
    public String loadValidationFailedMessage(String targetWidgetId) {

        //load target widget validator
        GnWidgetDataChanges targetWidget = ExpressionEvaluator.resolveWidget(null, this.validatedView, targetWidgetId);
        //load data artifact from target widget
        GnValue dataArtifactEx = targetWidget != null ? targetWidget.getData() : null;
        String message = null;
        if (dataArtifactEx == null) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "ComparatorValidator - no validation message failed target found for: " + targetWidgetId);
            // Falls back to the id itself, so a literal message that names no widget, such as "Too
            // short", is returned unchanged and without placeholder substitution.
            return targetWidgetId;
        } else if (dataArtifactEx.getDataType() != DataType.TEXT) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "ComparatorValidator - validation message failed datatype should be text at: " + targetWidgetId);
            return targetWidgetId;
        }

        //return loaded value
        message = dataArtifactEx.getValue(DtText.class).getText();
        if (message != null) {
            if (this.comparator != null) {
                // The comparator name goes through fromName and toName, and the result is looked
                // up as a string resource before replacing the placeholder.
                message = message.replace("${comparator}", ResourceManager.getInstance().getString(ComparisonHelper.ComparatorType.toName(ComparisonHelper.ComparatorType.fromName(this.comparator))));
            }

            if (this.labelTextResourceId != null) {
                if (message.contains("${labelTextResourceID}")) {
                    // The label id is resolved with this same method, so it becomes the label
                    // widget's text, or the id itself when no text widget matches.
                    message = message.replace("${labelTextResourceID}", loadValidationFailedMessage(this.labelTextResourceId));
                }
            }
        }

        return message;
    }


    @Override
    public boolean validate(View view, ValidationDefinition validatorDefinition) {
        // Only Gn data widgets can be validated; any other view gets a warning dialog and fails.
        if (!(view instanceof GnWidgetDataChanges)) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxComparatorValidatorWidgetMustBeGn"));
            return false;
        }
        if (!isValidValidationDefinition(view, validatorDefinition)) {
            return false;
        }
        // A missing message is stored as an empty string, so validationFailedScreen's null check
        // never fires after a validate call that gets this far.
        if (validatorDefinition.getValidationErrorMsg() != null) {
            this.validationErrMsg = validatorDefinition.getValidationErrorMsg();
        } else {
            this.validationErrMsg = "";
        }

        // The attribute value is kept as a literal name first; if it also names a text widget,
        // that widget's text replaces it. A literal name that matches no widget causes an
        // exception log entry but is still used.
        this.comparator = this.attributes.get(ATT_COMPARATOR);

        //if we have a defined comparator
        //load comparator from target
        String targetComparator = loadComparatorFromTarget(this.attributes.get(ATT_COMPARATOR));
        if (targetComparator != null) {
            this.comparator = targetComparator;
        }

        if (this.attributes != null)
            if (this.attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
                this.labelTextResourceId = this.attributes.get(ATT_LABEL_WIDGET_STRING_ID);
            }

        // The target may resolve to null; the equalLengthWidgets branch fails on that, while the
        // other paths carry a null target value forward.
        GnWidgetDataChanges targetWidget = ExpressionEvaluator.resolveWidget(null, view, this.attributes.get(ATT_TARGET_WIDGET));
        //we are using the plain equals legnth validator not a custom equals length
        if (this.comparator != null && this.comparator.equals("equalLengthWidgets")) {
            // Boolean.valueOf gives false for a missing attribute, so decimal parts count toward
            // the length by default.
            boolean equalLengthWidgetsIgnoreDecimalPart = Boolean.valueOf(this.attributes.get("equalLengthWidgetsIgnoreDecimalPart"));

            EditText validatedValueWidget, targetComparatorWidget;
            // A view that is not an EditText is treated as a GnEditText and unwrapped to its inner
            // EditText.
            if (view instanceof EditText) {
                validatedValueWidget = (EditText) view;
            } else {
                validatedValueWidget = ((GnEditText) view).getEditText();
            }
            if (targetWidget == null) {
                return false;
            }
            if (targetWidget instanceof EditText) {
                targetComparatorWidget = (EditText) targetWidget;
            } else {
                targetComparatorWidget = ((GnEditText) targetWidget).getEditText();
            }

            String validatedValueWidgetData = validatedValueWidget.getText().toString();
            String targetComparatorWidgetData = targetComparatorWidget.getText().toString();

            // The target text must parse as a decimal, otherwise validation fails.
            if(!NumberUtils.isDecimal(targetComparatorWidgetData)){
                return false;
            }

            if (!equalLengthWidgetsIgnoreDecimalPart) {
                // The int length is widened to double, so "abcd" against "4" passes, while against
                // "4.5" it never matches.
                if (validatedValueWidgetData.length() == Double.valueOf(targetComparatorWidgetData)) {

                    if (view instanceof EditText) {
                        ((EditText) this.validatedView).setError(null);
                    } else {
                        ((GnEditText) this.validatedView).getEditText().setError(null);
                    }

                    return true;
                }
            } else {
                // Only a trailing dot or comma followed by digits is stripped: "12.50" becomes
                // "12", whose length 2 matches a target of "2".
                if (validatedValueWidgetData.replaceAll("\\.\\d+$|\\,\\d+$", "").length() == Double.valueOf(targetComparatorWidgetData)) {
                    if (view instanceof EditText) {
                        ((EditText) this.validatedView).setError(null);
                    } else {
                        ((GnEditText) this.validatedView).getEditText().setError(null);
                    }
                    return true;
                }
            }
            // Reached when the lengths differ; the field's error is cleared only on success.
            return false;
        }


        //load data artifact from target widget
        GnValue dataArtifactEx = targetWidget != null ? targetWidget.getData() : null;
        //load data of the validated widget
        GnValue dataDataArtifactEx = ((GnWidgetDataChanges) view).getData();
        // An empty validated widget always passes, for every comparator other than
        // equalLengthWidgets.
        if (dataDataArtifactEx == null) {
            //we don't have data nothing to validate
            return true;
        }

        // Stays null when no pattern attribute exists, and is passed to ComparisonHelper.compare
        // as null.
        String pattern = null;
        //build pattern
        if (this.attributes.get(ATT_PATTERN) != null) {
            pattern = getRegexComparisonPattern();
        }

        //if we have a custom validator, handle the custom comparison
        if (this.comparator != null && this.comparator.equals("equalLength")) {

            // Any other validated view, or a missing target value, falls through to the final
            // false.
            if (this.validatedView instanceof GnEditText && dataArtifactEx != null) {
                switch (dataDataArtifactEx.getDataType()) {
                    case TEXT:
                        switch (dataArtifactEx.getDataType()) {
                            case TEXT:
                                // A text target must parse as a decimal and is compared as a
                                // double, so text "abc" against target text "3" passes.
                                if (NumberUtils.isDecimal(dataArtifactEx.getValue(DtText.class).getText()) && dataDataArtifactEx.getValue(DtText.class).getText().length() ==
                                        Double.valueOf(dataArtifactEx.getValue(DtText.class).getText())) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                break;
                            case NUMBER:
                                // A number target is truncated by intValue, so a target of 3.9
                                // requires a length of 3.
                                if (dataDataArtifactEx.getValue(DtText.class).getText().length() ==
                                        dataArtifactEx.getValue(DtNumber.class).getNumber().intValue()) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case NUMBER:
                        switch (dataArtifactEx.getDataType()) {
                            case TEXT:
                                // A number value is measured by the length of its toString form.
                                if (NumberUtils.isDecimal(dataArtifactEx.getValue(DtText.class).getText()) && dataDataArtifactEx.getValue(DtNumber.class).toString().length() ==
                                        Double.valueOf(dataArtifactEx.getValue(DtText.class).getText())) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                break;
                            case NUMBER:
                                if (dataDataArtifactEx.getValue(DtNumber.class).toString().length() ==
                                        dataArtifactEx.getValue(DtNumber.class).getNumber().intValue()) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        // Validated data other than TEXT or NUMBER fails at once.
                        return false;
                }
            }
            return false;
        }

        // Covers every other comparator; the target value may be null here, and the pattern may be
        // null.
        return ComparisonHelper.compare(ComparisonHelper.ComparatorType.fromName(this.comparator), pattern, dataDataArtifactEx, dataArtifactEx);
    }

    @Override
    public void validationFailed() {
        // Text fields that have focus get an inline error; otherwise an error dialog shows the
        // same message. The message is resolved from validationErrMsg, which holds a widget id or
        // a literal text.
        if (this.validatedView instanceof EditText) {
            boolean hasFocus = validatedView.hasFocus();
            if (hasFocus) {
                ((EditText) this.validatedView).setError(loadValidationFailedMessage(this.validationErrMsg));
            } else
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(validationErrMsg));
        } else if (this.validatedView instanceof GnEditText) {
            boolean hasFocus = validatedView.hasFocus();
            if (hasFocus) {
                ((GnEditText) this.validatedView).getEditText().setError(loadValidationFailedMessage(this.validationErrMsg));
            } else
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(validationErrMsg));
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            boolean hasFocus = ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().hasFocus();
            if (hasFocus) {
                ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(this.validationErrMsg));
            } else
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(validationErrMsg));
        } else if (this.validatedView instanceof GnDropDown || this.validatedView instanceof GnMediaAction || validatedView instanceof GnCaptureSignature) {
            // These widgets have no inline error display, so they always get a warning dialog;
            // views of any other type get no feedback.
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
        }
    }

    @Override
    public String validationFailedScreen() {
        // Only null when validate never got past its guards, since validate stores "" for a
        // missing message.
        if (this.validationErrMsg == null)
            return "";

        String validationErrMsgScreen = this.loadValidationFailedMessage(this.validationErrMsg);
        if (this.validatedView instanceof GnEditText) {
            ((GnEditText) validatedView).getEditText().setError(validationErrMsgScreen);
            boolean isFocusable = ((GnEditText) validatedView).isFocusableWidget();
            boolean isFocusableInTouch = ((GnEditText) validatedView).getEditText().isFocusable();
            // A focusable GnEditText already shows the error inline, so an empty string is
            // returned instead of the message.
            if (isFocusable && isFocusableInTouch)
                return "";
        }
        return validationErrMsgScreen;
    }
}
