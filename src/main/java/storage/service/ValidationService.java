/*
 * Checks a table field or record rule and fills a given ValidationResult, returning a pass flag.
 * Also validates a single column value, or an entry document against a schema list, returning a
 * new result.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;
import java.util.Map;

import storage.validation.ValidationResult;
import storage.validation.ValidationRule;

public interface ValidationService {

  boolean isValidField(Table table, String field, Column column,
                       ValidationResult validationResult, ValidationRule validationRule);

  ValidationResult validateValue(Column column, Object value);

  boolean isValidRecord(Table table, String field, String ruleId,
                        ValidationResult validationResult, ValidationRule validationRule);

  ValidationResult validateRecord(List schema, Map entryDoc);

}
