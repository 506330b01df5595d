package io.confluent.security.authorizer.provider;

/**
 * Stand-in for the host security library's InvalidScopeException: a scope that is malformed or
 * lies outside the root scope.
 */
public class InvalidScopeException extends RuntimeException {

  public InvalidScopeException(String message) {
    super(message);
  }
}
