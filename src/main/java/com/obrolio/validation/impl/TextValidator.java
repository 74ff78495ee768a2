/*
 * Validates a text-entry widget against a parsed ValidationDefinition, then shows the failure
 * message on that widget. validate resets per-call state from the definition and runs the
 * minimum-length, maximum-length, phone-number and input-type checks in that order, stopping at
 * the first failure. The checks may replace the validatedView field with the inner EditText of a
 * GnEditText. validationFailed and validationFailedScreen later read that field, the chosen
 * message keys and the resolved length limits, so they must be called after validate on the same
 * instance.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import logging.Logger;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.BicFormatException;
import org.iban4j.BicUtil;
import org.iban4j.IbanFormatException;
import org.iban4j.IbanUtil;
import org.iban4j.InvalidCheckDigitException;
import org.iban4j.UnsupportedCountryException;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;
import app.columns.rules.PhoneNumberHelper;
import app.diagnostics.DialogHelper;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;
import app.validation.Validator;

/**
 * Text input validator
 */
public class TextValidator implements Validator {

    /**
     * Attribute whose value is a message key; the text it resolves to replaces the
     * ${labelTextResourceID} placeholder when a failure message is built.
     */
    private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";
    /**
     * Key prefix for the default bank-detail messages, combined as STRING_PREFIX + this prefix +
     * check name + ErrMsg, for example with IBANFORMAT.
     */
    private static final String ATT_DEFAULT_BANK_MESSAGE_PREFIX = "$gnBankDetailsRequiredValidator";
    private static final String ATT_MINLENGTH = "minLength";
    private static final String ATT_MAXLENGTH = "maxLength";
    private static final String ATT_PATTERN = "pattern";
    /**
     * Appended to a check name to form the attribute that overrides that check's message, so
     * minLength gives minLengthErrMsg and EMAIL gives EMAILErrMsg.
     */
    private static final String ATT_ERROR_SUFIX = "ErrMsg";
    /**
     * Attribute holding either a literal input type such as EMAIL or a binding target whose TEXT
     * value names the type.
     */
    private static final String ATT_INPUTTYPE = "inputType";
    /**
     * Widget from the last validate call; the checks may swap it for the inner EditText, and the
     * failure methods read it afterwards.
     */
    private View validatedView;

    //predefined input types
    private static final String INPUTTYPE_TEXT = "TEXT", INPUTTYPE_NUMBER = "NUMBER", INPUTTYPE_EMAIL = "EMAIL", INPUTTYPE_REGEX = "REGEX", INPUTTYPE_IBAN = "IBAN";
    /**
     * Handled by validatePhoneNumber; validateInput lets this type pass untouched.
     */
    private static final String INPUTTYPE_PHONE = "PHONE";

    /**
     * Letters and digits only.
     */
    private static final String INPUTTYPE_TEXTNUMBER = "TEXTNUMBER";
    /**
     * Check names used only to build the default and override message keys for the two parts of a
     * GnBankDetails.
     */
    private static final String IBANREQUIRED = "IBANREQUIRED";
    private static final String IBANFORMAT = "IBANFORMAT";
    private static final String BICREQUIRED = "BICREQUIRED";
    private static final String BICFORMAT = "BICFORMAT";

    private String TAG = TextValidator.class.getName();

    /**
     * Attributes of the current definition, read by every check.
     */
    private Map<String, String> attributes;
    /**
     * Resolved limits, kept after validate so the failure message can substitute ${maxLength} and
     * ${minLength}; each is reset to 0 whenever its attribute is present.
     */
    private int maxLength = 0;
    private int minLength = 0;
    /**
     * Message key or text for a failed field: it starts as the definition's message, or empty, and
     * the failing check's ErrMsg attribute overrides it.
     */
    private String validationErrMsg;
    /**
     * Separate messages for the BIC and IBAN parts of a GnBankDetails; each is null unless that
     * part failed in the last validate.
     */
    private String validationErrMsgBic;
    private String validationErrMsgIban;
    /**
     * Set from the labelTextResourceId attribute and used when a message contains
     * ${labelTextResourceID}.
     */
    private String labelTextResourceId = null;

    /**
     * The action handler is accepted but not stored.
     */
    public TextValidator(ActionHandler actionHandler) {
    }

    /**
     * Resolves a binding target against the validated view through ExpressionEvaluator and returns
     * its value, or logs and returns null when nothing is found; each caller decides whether null
     * means "use the literal attribute" or "fail".
     */
    private GnValue loadValueFromTarget(String dataTarget) {
        GnValue val = null;
        GnWidgetDataChanges dataChanges = ExpressionEvaluator.getDataChanges(null, this.validatedView, dataTarget);
        if (dataChanges != null) {
            val = dataChanges.getData();
        }

        if (val == null) {
            Logger.log(Logger.LogCategory.ACTION, TAG, "TextValidator - no validation message failed target found for: " + dataTarget);
            return null;
        }
        return val;
    }

    /**
     * Matches the field text against a pattern chosen by the input type. NUMBER, TEXT, TEXTNUMBER
     * and EMAIL use fixed patterns, and REGEX uses the pattern attribute or its bound value. IBAN
     * on a GnBankDetails checks both parts with iban4j. A missing type and PHONE pass here.
     */
    private boolean validateInput(ValidationDefinition def, View validatedView) {
        String pattern = null;
        String inputType = attributes.get(ATT_INPUTTYPE);
        // load from bindings
        GnValue value = loadValueFromTarget(inputType);
        // When the inputType attribute names a binding, its TEXT value replaces the literal; a
        // binding of any other data type fails the check.
        if (value != null) {
            if (value.getDataType() != DataType.TEXT) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "TextValidator - inputType load failed datatype should be text at: " + attributes.get(ATT_MAXLENGTH));
                return false;
            }
            inputType = value.getValue(DtText.class).getText();
        }
        // A missing type passes, and PHONE is left to validatePhoneNumber.
        if (inputType != null && !inputType.equals(INPUTTYPE_PHONE)) {

            if (inputType.equals(INPUTTYPE_NUMBER)) {
                // Digits only; the * also accepts an empty string, so an empty field passes.
                pattern = "^([0-9]*)$";
                if (attributes.containsKey(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX);
                }
            } else if (inputType.equals(INPUTTYPE_TEXT)) {
                // ASCII letters only, empty allowed.
                pattern = "^[a-zA-Z]*$";
                if (attributes.containsKey(INPUTTYPE_TEXT + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_TEXT + ATT_ERROR_SUFIX);
                }
            } else if (inputType.equals(INPUTTYPE_TEXTNUMBER)) {
                pattern = "^[a-zA-Z0-9]*$";
                if (attributes.containsKey(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX);
                }
            } else if (inputType.equals(INPUTTYPE_EMAIL)) {
                // A local part made of common address characters, then @, then dot-separated
                // labels that start and end with a letter or digit and are at most 63 characters
                // long (1 + up to 61 + 1).
                pattern = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
                if (attributes.containsKey(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX);
                }
            } else if (inputType.equals(INPUTTYPE_REGEX)) {
                // REGEX without a pattern attribute is a configuration error: a warning dialog
                // names the definition and the view's android:id, and the check fails.
                if (!attributes.containsKey(ATT_PATTERN)) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), def.getName() + ResourceManager.getInstance().getString("@string/$msgBoxTextValidatorErrorPatternMissing") + TagUtils.getTagValue("android:id", validatedView.getTag()));
                    return false;
                }
                // The attribute is first taken as the literal pattern; if it also resolves as a
                // binding target, the bound TEXT value replaces it.
                pattern = attributes.get(ATT_PATTERN);

                // load from bindings
                GnValue m = loadValueFromTarget(attributes.get(ATT_PATTERN));
                if (m != null) {
                    if (m.getDataType() != DataType.TEXT) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "TextValidator - pattern load failed datatype should be text at: " + attributes.get(ATT_MAXLENGTH));
                        return false;
                    }
                    pattern = m.getValue(DtText.class).getText();
                }
                if (attributes.containsKey(INPUTTYPE_REGEX + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_REGEX + ATT_ERROR_SUFIX);
                }
            } else if (inputType.equals(INPUTTYPE_IBAN) && validatedView instanceof GnBankDetails) {
                GnBankDetails bankDetails = (GnBankDetails) validatedView;
                EditText view1 = bankDetails.getGnEditTextIBAN().getEditText();
                EditText view2 = bankDetails.getGnEditTextBIC().getEditText();
                boolean isIbanValid = true;
                boolean isBicValid = true;

                try {
                    // An empty IBAN is not format-checked here, because the required rule below
                    // decides it. Non-alphanumeric characters are stripped first, so IBANs typed
                    // in spaced groups are accepted.
                    if (view1.getText().length() > 0) {
                        IbanUtil.validate(view1.getText().toString().replaceAll("[^0-9a-zA-Z]*", ""));
                    }
                } catch (IbanFormatException | InvalidCheckDigitException | UnsupportedCountryException e) {
                    isIbanValid = false;
                    validationErrMsgIban = ResourceUtils.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
                    if (attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
                        validationErrMsgIban = attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isIbanValid = false;
                }
                try {
                    if (view2.getText().length() > 0) {
                        // The BIC is validated as typed, without stripping.
                        BicUtil.validate(view2.getText().toString());
                    }
                } catch (BicFormatException | UnsupportedCountryException e) {
                    isBicValid = false;
                    validationErrMsgBic = ResourceUtils.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICFORMAT + ATT_ERROR_SUFIX;
                    if (attributes.containsKey(BICFORMAT + ATT_ERROR_SUFIX)) {
                        validationErrMsgBic = attributes.get(BICFORMAT + ATT_ERROR_SUFIX);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isBicValid = false;
                }

                // Each part is required only when the other is filled. An empty IBAN with a filled
                // BIC selects the IBAN-required message, and the next block does the reverse; when
                // both are empty, both parts pass.
                if (view1.getText().length() == 0 && view2.getText().length() > 0) {
                    isIbanValid = false;
                    validationErrMsgIban = ResourceUtils.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANREQUIRED + ATT_ERROR_SUFIX;
                    if (attributes.containsKey(IBANREQUIRED + ATT_ERROR_SUFIX)) {
                        validationErrMsgIban = attributes.get(IBANREQUIRED + ATT_ERROR_SUFIX);
                    }
                }

                if (view2.getText().length() == 0 && view1.getText().length() > 0) {
                    isBicValid = false;
                    validationErrMsgBic = ResourceUtils.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICREQUIRED + ATT_ERROR_SUFIX;
                    if (attributes.containsKey(BICREQUIRED + ATT_ERROR_SUFIX)) {
                        validationErrMsgBic = attributes.get(BICREQUIRED + ATT_ERROR_SUFIX);
                    }

                }
                // Both parts valid clears earlier errors on both fields and passes; otherwise
                // execution continues past this branch.
                if (isIbanValid && isBicValid) {
                    view1.setError(null);
                    view2.setError(null);

                    return true;
                }

            }

            // Reads the text from a plain EditText, or from the inner EditText of a GnEditText,
            // which is stored in the field so validationFailed sets the error on it; any other
            // view type fails.
            String s1 = null;
            if (validatedView instanceof EditText) {
                s1 = ((EditText) this.validatedView).getText().toString();
            } else if (validatedView instanceof GnEditText) {
                this.validatedView = ((GnEditText) validatedView).getEditText();
                s1 = ((EditText) this.validatedView).getText().toString();
            }
            if (s1 == null) return false;
            // do not validate empty field - not empty field needs its own validator
            if (s1.equals("") && (inputType.equals(INPUTTYPE_EMAIL) || inputType.equals(INPUTTYPE_PHONE))) {
                return true;
            }
            // TagUtils.matches decides the match; on success any earlier error on the field is
            // cleared.
            if (TagUtils.matches(pattern, s1)) {
                ((EditText) this.validatedView).setError(null);
                return true;
            }
            return false;
        }
        // No input type, or PHONE, passes this check.
        return true;
    }

    /**
     * Passes when no maxLength attribute exists. The limit is a literal integer or a binding whose
     * NUMBER value is truncated to int. For a field tagged gn:dataType NUMBER, minus signs, dots
     * and commas are removed before counting, so "-1,234.5" counts as "12345", 5 characters.
     */
    private boolean validateMaxLength(ValidationDefinition def, View validatedView) {
        //get maxlength
        if (attributes.containsKey(ATT_MAXLENGTH)) {
            // Reset so a limit from an earlier call is not reused if resolution fails.
            maxLength = 0;
            try {
                // hardcoded integer
                if (NumberUtils.isInteger(attributes.get(ATT_MAXLENGTH))) {
                    maxLength = Integer.valueOf(attributes.get(ATT_MAXLENGTH));
                    // binding
                } else {
                    // load from bindings
                    GnValue m = loadValueFromTarget(attributes.get(ATT_MAXLENGTH));
                    // An unresolved binding or a non-NUMBER value fails the check.
                    if (m == null) return false;
                    if (m.getDataType() != DataType.NUMBER) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "TextValidator - maxLength load failed datatype should be number at: " + attributes.get(ATT_MAXLENGTH));
                        return false;
                    }
                    maxLength = m.getValue(DtNumber.class).getNumber().intValue();
                }
            } catch (NumberFormatException e) {
                // A limit that cannot be parsed shows a warning dialog naming the definition, and
                // the check fails.
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), def.getName() + ": maxLength" + ResourceManager.getInstance().getString("@string/$msgBoxTextValidatorErrorNotNumber"));
                return false;
            }
            // Reads the declared data type from the current view's tag; with no tag value, nothing
            // is stripped.
            String xsdDataType = TagUtils.getTagValue("gn:dataType", this.validatedView.getTag());
            DataType dataType = xsdDataType != null ? DataType.getDataTypeByValue(xsdDataType) : null;
            boolean isNumber = dataType == DataType.NUMBER;
            //process edittext
            if (validatedView instanceof EditText) {
                String editText = ((EditText) this.validatedView).getText().toString().trim();
                if (isNumber) {
                    editText = editText.replace("-", "").replace(".", "").replace(",", "");
                }
                // The limit is inclusive: with maxLength 5, "abcde" passes and "abcdef" fails,
                // after trimming.
                if (editText.length() <= maxLength) {
                    ((EditText) this.validatedView).setError(null);
                    return true;
                }
                //process gnedittext
            } else if (validatedView instanceof GnEditText) {
                this.validatedView = ((GnEditText) validatedView).getEditText();
                String editText = ((EditText) this.validatedView).getText().toString().trim();
                if (isNumber) {
                    editText = editText.replace("-", "").replace(".", "").replace(",", "");
                }
                if (editText.length() <= maxLength) {
                    ((EditText) this.validatedView).setError(null);
                    return true;
                }
            }
            // Other view types and text over the limit both fail, using the maxLengthErrMsg
            // override if present.
            if (attributes.containsKey(ATT_MAXLENGTH + ATT_ERROR_SUFIX)) {
                validationErrMsg = attributes.get(ATT_MAXLENGTH + ATT_ERROR_SUFIX);
            }
            return false;
        }
        return true;
    }

    /**
     * Resolves the limit the same way as validateMaxLength but strips nothing, and also accepts a
     * GnAutoCompleteTextView, whose text length is compared untrimmed. The limit is inclusive:
     * with minLength 3, "abc" passes and " ab " fails because it trims to 2 characters.
     */
    private boolean validateMinLength(ValidationDefinition def, View validatedView) {
        if (attributes.containsKey(ATT_MINLENGTH)) {
            // Reset so a limit from an earlier call is not reused if resolution fails.
            minLength = 0;
            try {
                if (NumberUtils.isInteger(attributes.get(ATT_MINLENGTH))) {
                    minLength = Integer.valueOf(attributes.get(ATT_MINLENGTH));
                } else {
                    // load from bindings
                    GnValue m = loadValueFromTarget(attributes.get(ATT_MINLENGTH));
                    if (m == null) return false;
                    if (m.getDataType() != DataType.NUMBER) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "TextValidator - minLength load failed datatype should be number at: " + attributes.get(ATT_MINLENGTH));
                        return false;
                    }
                    minLength = m.getValue(DtNumber.class).getNumber().intValue();
                }
            } catch (NumberFormatException e) {
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), def.getName() + ": minLength" + ResourceManager.getInstance().getString("@string/$msgBoxTextValidatorErrorNotNumber"));
                return false;
            }
            //process edittext
            if (validatedView instanceof EditText) {
                String editText = ((EditText) this.validatedView).getText().toString().trim();
                if (editText.length() >= minLength) {
                    ((EditText) this.validatedView).setError(null);
                    return true;
                }
                //process gnedittext
            } else if (validatedView instanceof GnEditText) {
                this.validatedView = ((GnEditText) validatedView).getEditText();
                String editText = ((EditText) this.validatedView).getText().toString().trim();
                if (editText.length() >= minLength) {
                    ((EditText) this.validatedView).setError(null);
                    return true;
                }
            } else if (validatedView instanceof GnAutoCompleteTextView) {
                // Uses the length of the inner view's text, so surrounding spaces count here.
                GnAutoCompleteTextView autoV = ((GnAutoCompleteTextView) this.validatedView);
                if (autoV.getAutoCompleteTextView().length() >= minLength) {
                    autoV.getAutoCompleteTextView().setError(null);
                    return true;
                }
            }
            // Other view types and text under the limit both fail, using the minLengthErrMsg
            // override if present.
            if (attributes.containsKey(ATT_MINLENGTH + ATT_ERROR_SUFIX)) {
                validationErrMsg = attributes.get(ATT_MINLENGTH + ATT_ERROR_SUFIX);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs only for input type PHONE; other types and a missing type pass. An empty field passes.
     * Otherwise the text must start with exactly one "+", must not end with "+", and must be
     * accepted by PhoneNumberHelper.isValid. So "++49" fails the count and "4912345" fails for
     * lacking the plus.
     */
    private boolean validatePhoneNumber(View validatedView) {
        String inputType = attributes.get(ATT_INPUTTYPE);
        if (inputType != null) {
            try {
                if (!inputType.equals(INPUTTYPE_PHONE)) {
                    return true;
                }
                // Other view types, and any exception thrown below, make the check fail.
                if (validatedView instanceof EditText || validatedView instanceof GnEditText) {
                    EditText valView = null;
                    if (validatedView instanceof EditText) {
                        valView = (EditText) validatedView;
                    }
                    if (validatedView instanceof GnEditText) {
                        valView = ((GnEditText) validatedView).getEditText();
                    }
                    // Stored so a later validationFailed sets the error on the inner EditText.
                    this.validatedView = valView;
                    //set errormsg
                    if (attributes.containsKey(INPUTTYPE_PHONE + ATT_ERROR_SUFIX)) {
                        validationErrMsg = attributes.get(INPUTTYPE_PHONE + ATT_ERROR_SUFIX);
                    }

                    String phoneNr = valView.getText().toString();
                    // The helper runs on the raw, untrimmed text before the empty check.
                    boolean isPhoneNumberValid = PhoneNumberHelper.isValid(phoneNr);

                    if (phoneNr.equals("")) {
                        // do not validate empty field - not empty field needs its own validator
                        return true;
                    } else {
                        if (phoneNr.startsWith("+")) {
                            // Counts every "+" in the text, so "+49+1" fails here.
                            int number = StringUtils.countMatches(phoneNr, "+");
                            if (number != 1) {
                                return false;
                            }
                        }
                        if (phoneNr.endsWith("+")) {
                            return false;
                        }
                    }

                    // the number has to start with +(plus)
                    if (phoneNr.startsWith("+")) {
                        if (isPhoneNumberValid) {
                            ((EditText) this.validatedView).setError(null);
                            return true;
                        }
                    }
                    return false;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Turns a message key or binding target into display text. The value resolved through
     * ExpressionEvaluator must be TEXT; when nothing resolves or the type differs, the argument
     * itself is returned. ${maxLength} and ${minLength} get the limits from the last validate, so
     * "Max ${maxLength}" with maxLength 10 gives "Max 10". ${labelTextResourceID} is replaced by
     * resolving labelTextResourceId through this same method.
     */
    public String loadValidationFailedMessage(String attributeId) {
        GnValue errorMsg = null;
        GnWidgetDataChanges dataChanges = ExpressionEvaluator.getDataChanges(null, this.validatedView, attributeId);
        if (dataChanges != null) {
            errorMsg = dataChanges.getData();
        }
        if (errorMsg == null) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "TextValidator - no validation message failed target found for: " + attributeId);
            return attributeId;
        }
        if (errorMsg.getDataType() != DataType.TEXT) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "TextValidator - validation message failed datatype should be text at: " + attributeId);
            return attributeId;
        }
        DtText mMin = errorMsg.getValue(DtText.class);
        String errMsg = mMin.getText();

        if (errMsg != null) {
            errMsg = errMsg.replace("${maxLength}", String.valueOf(this.maxLength)).replace("${minLength}", String.valueOf(this.minLength));
            if (this.labelTextResourceId != null && errMsg.contains("${labelTextResourceID}")) {
                errMsg = errMsg.replace("${labelTextResourceID}", loadValidationFailedMessage(labelTextResourceId));
            }
        }
        return errMsg;
    }

    /**
     * Resets per-call state, then runs the checks in a fixed order; the first failure stops the
     * sequence and leaves its message in validationErrMsg. An invalid definition fails at once.
     */
    @Override
    public boolean validate(View validatedView, ValidationDefinition def) {
        if (!def.isValidDefinition()) return false;

        //list of attributes
        if (def.getAttributes() != null) {
            attributes = def.getAttributes();
        }
        this.validatedView = validatedView;
        // Cleared so a previous call's IBAN or BIC message is not shown again.
        validationErrMsgIban = null;
        validationErrMsgBic = null;
        if (def.getValidationErrorMsg() != null) {
            validationErrMsg = def.getValidationErrorMsg();
        } else {
            // The empty default means loadValidationFailedMessage receives an empty key unless a
            // check sets an override.
            validationErrMsg = "";
        }
        if (attributes != null && attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
            labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
        }
        if (!validateMinLength(def, validatedView))
            return false;
        if (!validateMaxLength(def, validatedView))
            return false;
        if (!validatePhoneNumber(validatedView))
            return false;
        if (!validateInput(def, validatedView))
            return false;
        return true;
    }

    /**
     * Shows the message on the failing widget. An EditText gets it only while it has focus, and an
     * autocomplete's inner view always gets it. On a GnBankDetails, IBAN and BIC each get their
     * own message, only when that part set one.
     */
    @Override
    public void validationFailed() {
        if (this.validatedView instanceof EditText) {
            if (validatedView.hasFocus()) {
                ((EditText) this.validatedView).setError(loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(this.validationErrMsg));
        } else if (this.validatedView instanceof GnBankDetails) {
            TextView view1 = ((GnBankDetails) this.validatedView).getGnEditTextIBAN().getEditText();
            TextView view2 = ((GnBankDetails) this.validatedView).getGnEditTextBIC().getEditText();
            if (this.validationErrMsgIban != null) {
                view1.setError(loadValidationFailedMessage(this.validationErrMsgIban));
            }
            if (this.validationErrMsgBic != null) {
                view2.setError(loadValidationFailedMessage(this.validationErrMsgBic));
            }
        }
    }

    /**
     * Sets the error on the widget regardless of focus and returns the text for a screen-level
     * summary. For GnBankDetails, an IBAN and a BIC text are joined with two <BR/> tags, one alone
     * is returned when the other is missing or empty, and the result is also stored in
     * validationErrMsg. Other view types return an empty string.
     */
    @Override
    public String validationFailedScreen() {
        if (this.validatedView instanceof EditText) {
            String errMsg = loadValidationFailedMessage(this.validationErrMsg);
            ((EditText) this.validatedView).setError(loadValidationFailedMessage(validationErrMsg));
            if (((EditText) this.validatedView).isFocusable()) {
                return loadValidationFailedMessage(this.validationErrMsg);
            } else {
                return errMsg;
            }
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));
            return loadValidationFailedMessage(this.validationErrMsg);
        } else if (this.validatedView instanceof GnBankDetails) {
            TextView view1 = ((GnBankDetails) this.validatedView).getGnEditTextIBAN().getEditText();
            TextView view2 = ((GnBankDetails) this.validatedView).getGnEditTextBIC().getEditText();
            String errIban = null;
            if (this.validationErrMsgIban != null) {
                errIban = loadValidationFailedMessage(this.validationErrMsgIban);
                view1.setError(errIban);
            }
            String errBic = null;
            if (this.validationErrMsgBic != null) {
                errBic = loadValidationFailedMessage(this.validationErrMsgBic);
                view2.setError(errBic);
            }
            if (this.validationErrMsgIban != null) {
                validationErrMsg = errIban;
            }
            if (this.validationErrMsgBic != null) {
                if (errIban == null || errIban.length() <= 0) {
                    validationErrMsg = errBic;
                } else {
                    // Both parts failed, so the BIC text is appended after the IBAN text.
                    validationErrMsg += "<BR/><BR/>" + errBic;
                }
            }
            return validationErrMsg;
        }
        return "";
    }
}
