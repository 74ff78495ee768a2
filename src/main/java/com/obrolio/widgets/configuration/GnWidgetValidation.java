package com.obrolio.widgets.configuration;

import android.view.View;

import com.obrolio.validation.impl.ValidationDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget carrying gn:act_validate definitions, run by ValidationRunner against its validated view.
 */
public interface GnWidgetValidation {

    View getValidatedView();

    List<ValidationDefinition> getValidationDefinitions();

    void setValidationDefinitions(ArrayList<ValidationDefinition> validationDefinitions);
}
