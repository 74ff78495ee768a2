/*
 * Empty implementation of n6.a_2 that adds no fields or methods.
 */
package app.credentials;

public final class CredentialsNoOptions implements n6.a_2 { }
