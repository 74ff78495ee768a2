package storage.validation;

/**
 * What a ValidationService check reports.
 */
public class ValidationResult {
}
