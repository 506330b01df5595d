package io.confluent.security.rbac;

/**
 * Stand-in for the host security library's InvalidRoleBindingException: a binding of a role the
 * policy does not hold.
 */
public class InvalidRoleBindingException extends RuntimeException {

  public InvalidRoleBindingException(String message) {
    super(message);
  }
}
