package security;

/**
 * Passed along with a password change in AuthService.updatePassword.
 */
public interface AttributeValueResolver {
}
