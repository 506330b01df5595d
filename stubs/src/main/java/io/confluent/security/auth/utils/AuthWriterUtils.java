package io.confluent.security.auth.utils;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.InvalidScopeException;
import io.confluent.security.rbac.InvalidRoleBindingException;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Collection;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.resource.PatternType;

/**
 * Stand-in for the host security library's checks of role-binding writes.
 */
public class AuthWriterUtils {

  /**
   * Checks, in order: the role is known; the scope is well formed and within the root scope; the
   * scope is at the level the role binds at; resources are given only to a role bound with
   * resources, and, where resourcesRequired, given to such a role.
   */
  public static void validateRoleBindingUpdate(String roleName, Scope scope, Collection<?> resources,
      boolean resourcesRequired, Scope rootScope, RbacRoles rbacRoles) {
    Role role = rbacRoles.role(roleName);
    if (role == null) {
      throw new InvalidRoleBindingException("Unknown role " + roleName);
    }
    boolean wellFormed = scope.path().stream().allMatch(element -> element.matches("[^=]+=[^=]+"))
        && scope.clusters().entrySet().stream()
            .allMatch(cluster -> !cluster.getKey().isEmpty() && cluster.getValue() != null && !cluster.getValue().isEmpty());
    if (!wellFormed) {
      throw new InvalidScopeException("Invalid scope " + scope);
    }
    if (!rootScope.containsScope(scope)) {
      throw new InvalidScopeException("Scope " + scope + " is not within the root scope " + rootScope);
    }
    if (!scope.equals(scope.ancestorWithBindingScope(role.bindingScope()))) {
      throw new InvalidRequestException("Role " + roleName + " binds at " + role.bindingScope() + " level, not at " + scope);
    }
    if (!role.bindWithResource() && !resources.isEmpty()) {
      throw new InvalidRequestException("Role " + roleName + " is bound without resources");
    }
    if (role.bindWithResource() && resourcesRequired && resources.isEmpty()) {
      throw new InvalidRequestException("Role " + roleName + " is bound with resources, and none were given");
    }
  }

  /**
   * Each resource names a type and a resource, with a LITERAL or PREFIXED pattern.
   */
  public static void validateRoleResources(Collection<ResourcePattern> resources) {
    for (ResourcePattern resource : resources) {
      if (resource.resourceType() == null || resource.name() == null || resource.name().isEmpty()
          || (resource.patternType() != PatternType.LITERAL && resource.patternType() != PatternType.PREFIXED)) {
        throw new InvalidRequestException("Invalid resource pattern " + resource);
      }
    }
  }
}
