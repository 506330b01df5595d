package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.Scope;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host security library's RoleBindingKey: principal, role and scope of a binding.
 */
public class RoleBindingKey {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;

  public RoleBindingKey(KafkaPrincipal principal, String role, Scope scope) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBindingKey)) {
      return false;
    }
    RoleBindingKey that = (RoleBindingKey) o;
    return Objects.equals(principal, that.principal) && Objects.equals(role, that.role)
        && Objects.equals(scope, that.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope);
  }
}
