package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.action.ActionHandler;
import app.diagnostics.DialogHelper;
import app.resources.ResourceManager;
import app.validation.Validator;

/**
 * Fails when a widget holds no value: an empty (blank) text field, a radio group with no button
 * checked, a media widget with fewer items than its minimum (at least one), or a data widget whose
 * value is missing or empty text (a drop-down on its zero item, a signature not taken, ...). The
 * message is the definition's message, a string id or text.
 */
public class RequiredValidator implements Validator {

    private View validatedView;
    private String validationErrMsg;

    public RequiredValidator(ActionHandler actionHandler) {
    }

    @Override
    public boolean validate(View view, ValidationDefinition validationDefinition) {
        if (!validationDefinition.isValidDefinition()) {
            return false;
        }
        this.validatedView = view;
        this.validationErrMsg = validationDefinition.getValidationErrorMsg() != null ? validationDefinition.getValidationErrorMsg() : "";

        TextView textView = textViewOf(view);
        if (textView != null) {
            if (textView.getText().toString().trim().isEmpty()) {
                return false;
            }
            textView.setError(null);
            return true;
        }
        if (view instanceof GnRadioGroup) {
            return ((GnRadioGroup) view).getCheckedRadioButtonId() != View.NO_ID;
        }
        if (view instanceof GnMediaAction) {
            GnValue media = ((GnMediaAction) view).getData();
            int count = media instanceof DtMedia ? ((DtMedia) media).getMediaAddress().size() : 0;
            return count >= Math.max(1, ((GnMediaAction) view).getMinRequiredItems());
        }
        if (view instanceof GnWidgetDataChanges) {
            GnValue data = ((GnWidgetDataChanges) view).getData();
            if (data instanceof DtText) {
                String text = ((DtText) data).getText();
                return text != null && !text.trim().isEmpty();
            }
            return data != null;
        }
        return true;
    }

    /**
     * The text field of a text widget, or null for other widgets.
     */
    private static TextView textViewOf(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        } else if (view instanceof GnEditText) {
            return ((GnEditText) view).getEditText();
        } else if (view instanceof GnAutoCompleteTextView) {
            return ((GnAutoCompleteTextView) view).getAutoCompleteTextView();
        }
        return null;
    }

    private String message() {
        return ResourceManager.getInstance().getString(this.validationErrMsg);
    }

    /**
     * A focused text field shows the message as its error; other widgets show a warning dialog.
     */
    @Override
    public void validationFailed() {
        TextView textView = textViewOf(this.validatedView);
        if (textView != null) {
            if (textView.hasFocus()) {
                textView.setError(message());
            }
        } else if (this.validatedView != null) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), message());
        }
    }

    /**
     * Marks a text field with the message and gives the message for the screen's summary.
     */
    @Override
    public String validationFailedScreen() {
        if (this.validationErrMsg == null) {
            return "";
        }
        String message = message();
        TextView textView = textViewOf(this.validatedView);
        if (textView != null) {
            textView.setError(message);
        }
        return message;
    }
}
