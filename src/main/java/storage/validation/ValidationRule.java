package storage.validation;

/**
 * The rule a validation runs under, handed to the ValidationService checks.
 */
public class ValidationRule {
}
