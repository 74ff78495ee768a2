/*
 * Checks that a Gn widget's numeric value lies within optional minValue and maxValue bounds.
 * validate must run first: it stores the view, the attribute map and the error message, and loads
 * each bound either from a literal decimal or from a number widget named by the attribute.
 * validationFailed and validationFailedScreen then use the stored view and message to show the
 * failure, looking up the message as a widget id whose text replaces it.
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

import app.diagnostics.NumberUtils;
import app.diagnostics.DialogHelper;

import app.validation.Validator;

import app.action.ExpressionEvaluator;
import app.action.ActionHandler;

public class NumberValidator implements Validator {

    private static final String TAG = NumberValidator.class.getCanonicalName();
    private Map<String, String> attributes;
    /**
     * Both bounds are only assigned when their attribute is present, so a bound set by an earlier
     * validate call stays in force when a later definition omits it.
     */
    private Double minValue;
    private Double maxValue;
    private static final String ATTRIBUTE_MIN_VALUE = "minValue";
    private static final String ATTRIBUTE_MAX_VALUE = "maxValue";

    private View validatedView;
    private String validationErrMsg;
    private ActionHandler globalEventHandler;

    public NumberValidator(ActionHandler globalEventHandler) {
        this.globalEventHandler = globalEventHandler;
    }

    /**
     * Rejects a definition that reports itself invalid or that leaves no attribute map; the view
     * is stored first, and a null map from the definition keeps the previously stored one.
     */
    private boolean isValidValidationDefinition(View view, ValidationDefinition validatorDefinition) {
        if (!validatorDefinition.isValidDefinition()) {
            Logger.log(Logger.LogCategory.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }

        this.validatedView = view;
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
     * Returns the widget's value of any data type, or null when nothing resolves; validate checks
     * for NUMBER itself.
     */
    private GnValue loadValueFromTarget(String targetWidgetId) {
        //load target widget result widget
        GnWidgetDataChanges targetWidget = ExpressionEvaluator.resolveWidget(null, this.validatedView, targetWidgetId);
        //load data artifact from target widget
        GnValue dataArtifactEx = targetWidget != null ? targetWidget.getData() : null;
        if (dataArtifactEx == null) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "NumberValidator - no validation message failed target found for: " + targetWidgetId);
            return null;
        }
        //return loaded value
        return dataArtifactEx;
    }

    /**
     * Loads the text of the given target widget; falls back to the given id when no text target is found.
     */
    public String loadValidationFailedMessage(String targetWidgetId) {

        //load target widget validator
        GnWidgetDataChanges targetWidget = ExpressionEvaluator.resolveWidget(null, this.validatedView, targetWidgetId);
        //load data artifact from target widget
        GnValue dataArtifactEx = targetWidget != null ? targetWidget.getData() : null;
        // Falls back to the id itself, so a literal message that names no widget is returned
        // unchanged.
        if (dataArtifactEx == null) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "NumberValidator - no validation message failed target found for: " + targetWidgetId);
            return targetWidgetId;
        } else if (dataArtifactEx.getDataType() != DataType.TEXT) {
            Logger.log(Logger.LogCategory.EXCEPTION,
                    TAG, "NumberValidator - validation message failed datatype should be text at: " + targetWidgetId);
            return targetWidgetId;
        }

        //return loaded value
        return dataArtifactEx.getValue(DtText.class).getText();
    }

    @Override
    public boolean validate(View view, ValidationDefinition validatorDefinition) {
        // Non-Gn views fail without any dialog.
        if (!(view instanceof GnWidgetDataChanges)) {
            return false;
        }
        if (!isValidValidationDefinition(view, validatorDefinition)) {
            return false;
        }
        if (validatorDefinition.getValidationErrorMsg() != null) {
            this.validationErrMsg = validatorDefinition.getValidationErrorMsg();
        } else {
            this.validationErrMsg = "";
        }

        //load min max value from constraints definition
        if (this.attributes != null && this.attributes.containsKey(ATTRIBUTE_MIN_VALUE)) {
            // Any exception while reading a bound, for example from parsing or unwrapping the
            // number, shows a warning dialog and fails validation.
            try {
                // A decimal literal such as "10" becomes 10.0; anything else is treated as the id
                // of a widget that must hold a NUMBER.
                if (NumberUtils.isDecimal(this.attributes.get(ATTRIBUTE_MIN_VALUE))) {
                    this.minValue = Double.parseDouble(this.attributes.get(ATTRIBUTE_MIN_VALUE));
                } else {
                    //load target value
                    GnValue dataArtifactEx = loadValueFromTarget(this.attributes.get(ATTRIBUTE_MIN_VALUE));

                    // A missing target has already been logged by loadValueFromTarget; validation
                    // simply fails.
                    if (dataArtifactEx == null) {
                        return false;
                    } else if (dataArtifactEx.getDataType() != DataType.NUMBER) {
                        Logger.log(Logger.LogCategory.EXCEPTION,
                                TAG, "NumberValidator - minValue load failed datatype should be number at: " + this.attributes.get(ATTRIBUTE_MIN_VALUE));
                        return false;
                    }
                    this.minValue = dataArtifactEx.getValue(DtNumber.class).getNumber().doubleValue();
                }
            } catch (Exception ex) {
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxNumberValidatorInvalidMinValue"));
                return false;
            }
        }
        if (this.attributes != null && this.attributes.containsKey(ATTRIBUTE_MAX_VALUE)) {
            try {
                if (NumberUtils.isDecimal(this.attributes.get(ATTRIBUTE_MAX_VALUE))) {
                    this.maxValue = Double.parseDouble(this.attributes.get(ATTRIBUTE_MAX_VALUE));
                } else {
                    //load target value
                    GnValue dataArtifactEx = loadValueFromTarget(this.attributes.get(ATTRIBUTE_MAX_VALUE));

                    if (dataArtifactEx == null) {
                        return false;
                    } else if (dataArtifactEx.getDataType() != DataType.NUMBER) {
                        Logger.log(Logger.LogCategory.EXCEPTION,
                                TAG, "NumberValidator - maxValue load failed datatype should be number at: " + this.attributes.get(ATTRIBUTE_MAX_VALUE));
                        return false;
                    }
                    this.maxValue = dataArtifactEx.getValue(DtNumber.class).getNumber().doubleValue();
                }
            } catch (Exception ex) {
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxNumberValidatorInvalidMaxValue"));
                return false;
            }
        }

        // An empty widget passes, but only after both bounds were loaded without error.
        GnValue data = ((GnWidgetDataChanges) view).getData();
        if (data == null) {
            //we don't have data nothing to validate
            return true;
        }

        // Values of any other data type pass without a range check.
        if (data.getDataType() == DataType.NUMBER) {
            try {

                // A NUMBER value whose DtNumber is null fails rather than passing.
                if (data.getValue(DtNumber.class) == null) {
                    return false;
                }

                double dDouble = data.getValue(DtNumber.class).getNumber().doubleValue();
                // Both bounds are inclusive: with minValue 10 and maxValue 20, 10 and 20 pass,
                // while 9.5 and 20.1 fail.
                if (this.minValue != null && dDouble < this.minValue) {
                    return false;
                } else if (this.maxValue != null && dDouble > this.maxValue) {
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void validationFailed() {
        // Text fields show an inline error only while focused; when unfocused they return without
        // any feedback, unlike the dialog-only widgets below.
        if (this.validatedView instanceof EditText) {
            boolean hasFocus = validatedView.hasFocus();
            if (hasFocus) {
                ((EditText) this.validatedView).setError(loadValidationFailedMessage(this.validationErrMsg));
            } else
                return;
        } else if (this.validatedView instanceof GnEditText) {
            boolean hasFocus = validatedView.hasFocus();
            if (hasFocus) {
                ((GnEditText) this.validatedView).getEditText().setError(loadValidationFailedMessage(this.validationErrMsg));
            } else
                return;
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            boolean hasFocus = ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().hasFocus();
            if (hasFocus) {
                ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(this.validationErrMsg));
            } else
                return;
        } else if (this.validatedView instanceof GnDropDown || this.validatedView instanceof GnMediaAction || validatedView instanceof GnCaptureSignature) {
            // These widgets have no inline error display, so they always get a warning dialog.
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
        }
    }

    @Override
    public String validationFailedScreen() {
        // Only null if validate returned before storing a message; validate otherwise stores ""
        // when none is defined.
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
