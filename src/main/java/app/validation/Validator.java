package app.validation;

import android.view.View;

import com.obrolio.validation.impl.ValidationDefinition;

public interface Validator {

    /**
     * Validates the given view against the validator definition.
     *
     * @param view         view to validate
     * @param validationDefinition validator definition
     * @return true if view is valid
     */
    public boolean validate(View view, ValidationDefinition validationDefinition);

    /**
     * Called by ValidationRunner.isValid right after validate returns false.
     */
    public void validationFailed();

    /**
     * Supplies the text getValidationMessage returns on failure. validationFailed is not called on
     * that path.
     */
    public String validationFailedScreen();

}
