/*
 * Implements ValidationService so that nothing is rejected. Both isValid checks return true for
 * any input, and both validate methods return null instead of a ValidationResult.
 */
package app.query2;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import storage.service.ValidationService;
import storage.validation.ValidationResult;
import storage.validation.ValidationRule;

import java.util.List;
import java.util.Map;

public class PermissiveTableFilter implements ValidationService {

    @Override
    public ValidationResult validateRecord(List table, Map fieldValues) {
        return null;
    }

    @Override
    public boolean isValidField(Table table, String recordStateCode, Column column, ValidationResult validationresult, ValidationRule validationrule) {
        return true;
    }

    @Override
    public boolean isValidRecord(Table table, String recordStateCode, String columnName, ValidationResult validationresult, ValidationRule validationrule) {
        return true;
    }

    @Override
    public ValidationResult validateValue(Column column, Object value) {
        return null;
    }
}
