/*
 * Keeps one binding in final fields, with equals and hashCode over all four; resources are copied
 * into a new set when constructed, so later changes to the caller's collection don't reach it.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host security library's RoleBinding: a principal bound to a role in a scope,
 * with the resources of that binding. Resources compare as a set, and null counts as none.
 */
public class RoleBinding {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resources = resources == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(resources));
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

  public Collection<ResourcePattern> resources() {
    return resources;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding that = (RoleBinding) o;
    return Objects.equals(principal, that.principal) && Objects.equals(role, that.role)
        && Objects.equals(scope, that.scope) && resources.equals(that.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(principal=" + principal + ", role=" + role + ", scope=" + scope
        + ", resources=" + resources + ")";
  }
}
